/*
 * Opens and configures an Android camera for a preview shown on a TextureView. openCamera runs the
 * sequence in order. findCamera picks a device from the stored facing setting, and
 * computeCameraRotation turns the sensor and display angles into a display orientation.
 * configureCamera applies that orientation and sets the preview and picture size through
 * pickPreviewSize, plus a focus mode and NV21 format. computePreviewLayout then sizes the texture
 * view and the optional overlay view to the preview's aspect. The result is a PreviewSession
 * holding the open camera, and findCamera and switchCamera both write the chosen facing back to
 * DeviceSettings, so the next openCamera follows it.
 */
package com.pelnenor.ncheck.ui.activity.util;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.Pair;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.pelnenor.ncheck.control.DeviceSettings;
import com.pelnenor.ncheck.logging.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraUtils {

    private static final String TAG = CameraUtils.class.getSimpleName();

    /**
     * Holds what openCamera produced: the open camera, its info, the size chosen by
     * pickPreviewSize and the display rotation in degrees; the camera stays open and nothing in
     * this class releases it.
     */
    public static class PreviewSession {

        private Camera camera;
        private Camera.CameraInfo cameraInfo;
        private Camera.Size previewSize;
        private int rotation;

        public PreviewSession(Camera camera, Camera.CameraInfo cameraInfo, Camera.Size previewSize, int rotation) {
            this.camera = camera;
            this.cameraInfo = cameraInfo;
            this.previewSize = previewSize;
            this.rotation = rotation;
        }


        public Camera getCamera() {
            return camera;
        }

        public int getRotation() {
            return rotation;
        }
        public Camera.Size getPreviewSize() {
            return previewSize;
        }

        public boolean isFrontFacing()  {
            return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

    }


    /**
     * Gives the degrees for setDisplayOrientation from the sensor's mount angle and the display
     * rotation. Back camera, orientation 90, display 270: (90 - 270 + 360) % 360 = 180, where the
     * added 360 keeps Java's remainder from going negative. Front camera, orientation 270, display
     * 0: 270, then (360 - 270) % 360 = 90, reversing the direction to offset the mirrored image.
     */
    private static int computeCameraRotation(Camera.CameraInfo cameraInfo, int deviceOrientation) {
        AppLogger.logInfo(TAG, "Camera Orientation:" + cameraInfo.orientation + "  Display Orientation:" + deviceOrientation);
        int degrees = 0;

        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            degrees = (cameraInfo.orientation + deviceOrientation) % 360;
            degrees = (360 - degrees) % 360;  // compensate the mirror
        } else {  // back-facing
            degrees = (cameraInfo.orientation - deviceOrientation + 360) % 360;
        }
        return degrees;
    }

    /**
     * Fits the preview's aspect ratio into the display, whose height is first reduced by
     * viewBoundOffset, and returns the view width in x and height in y.
     */
    public static Point computePreviewLayout(int prevWidth, int prevHeight, int viewBoundOffset, DeviceSettings.DisplayInfo display) {
        Point layoutParams = new Point();
        int displayShortSide = Math.min(display.getWidth(), display.getHeight() - viewBoundOffset);
        int displayLongSide = Math.max(display.getWidth(), display.getHeight() - viewBoundOffset);
        AppLogger.logInfo(TAG, "DisplayWidth " + displayShortSide + " Height " + displayLongSide);

        AppLogger.logInfo(TAG, "Preview Width: " + prevWidth + " Height: " + prevHeight);

        int prevShortSide = Math.min(prevWidth, prevHeight);
        int prevLongSide = Math.max(prevWidth, prevHeight);

        int selectedShortSize = displayShortSide;
        int selectedLongSize;

        // The fit test divides before multiplying, so the ratio is truncated: display 1080x1920,
        // offset 0, preview 1280x720 gives 1080 / 720 = 1, then 1 * 1280 = 1280 <= 1920, so the
        // else branch sets the long side to 1080 * 1280 / 720 = 1920.
        if (selectedShortSize / prevShortSide * prevLongSide > displayLongSide) {
            selectedLongSize = displayLongSide - viewBoundOffset;
            selectedShortSize = selectedLongSize * prevShortSide / prevLongSide;
        } else {
            selectedLongSize = selectedShortSize * prevLongSide / prevShortSide;
        }

        // In portrait the longer side goes to x and the shorter to y, in landscape the reverse;
        // the example above yields x 1920, y 1080 in portrait.
        if (display.isPortrait()) {
            layoutParams.x = Math.max(selectedShortSize, selectedLongSize);
            layoutParams.y = Math.min(selectedShortSize, selectedLongSize);
        }
        else  {
            layoutParams.y = Math.max(selectedShortSize, selectedLongSize);
            layoutParams.x = Math.min(selectedShortSize, selectedLongSize);
        }

        AppLogger.logInfo(TAG, "Selected Layout Params: Width: " + layoutParams.x + " Height: " + layoutParams.y);
        return layoutParams;
    }


    /**
     * Applies the rotation, sets one size from pickPreviewSize for both preview and picture, picks
     * the first listed of continuous picture, continuous video and auto focus (leaving focus alone
     * if none is listed) and sets NV21 format. A null camera skips all of it and returns null.
     */
    private static Camera.Size configureCamera(Camera c, int degrees) {
        Camera.Size ret = null;
        if (c != null) {
            c.setDisplayOrientation(degrees);
            Camera.Parameters params = c.getParameters();
            ret = pickPreviewSize(params.getSupportedPreviewSizes(), params.getSupportedPictureSizes());
            params.setPreviewSize(ret.width, ret.height);
            params.setPictureSize(ret.width, ret.height);
            List<String> supportedFocusModes = params.getSupportedFocusModes();
            String focusMode;
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                params.setFocusMode(focusMode);
            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                params.setFocusMode(focusMode);
            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                params.setFocusMode(focusMode);
            }
            params.setPreviewFormat(ImageFormat.NV21);
            c.setParameters(params);
            // Re-reads the parameters so the log shows what the driver accepted rather than what
            // was requested.
            Camera.Parameters tmpParams = c.getParameters();
            AppLogger.logInfo(TAG, " Width: " + tmpParams.getPreviewSize().width + "  Selected Height: " + tmpParams.getPreviewSize().height);
        }
        return ret;
    }


    private static Camera.Size pickPreviewSize(List<Camera.Size> previewSizes, List<Camera.Size> pictureSizes) {
        Camera.Size optimalPreviewSize = null;
        Comparator<Camera.Size> comparator = new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return (lhs.height * lhs.width) - (rhs.height * rhs.width);
            }
        };
        // Both lists are sorted in place by ascending area, so the scan below runs from smallest
        // to largest.
        Collections.sort(previewSizes, comparator);
        Collections.sort(pictureSizes, comparator);

        AppLogger.logInfo(TAG, "Available Preview sizes:");
        for (Camera.Size ss : previewSizes) {
            AppLogger.logInfo(TAG, " Width: " + ss.width + " Height: " + ss.height);
        }
        AppLogger.logInfo(TAG, "Available Picture sizes:");
        for (Camera.Size ss : pictureSizes) {
            AppLogger.logInfo(TAG, " Width: " + ss.width + " Height: " + ss.height);
        }

        // The first size of at least 640x480 with a matching picture size wins;
        // otherwise the largest size below 640x480 is kept.
        for (Camera.Size ss : previewSizes) {
            AppLogger.logInfo(TAG, "Checking preview Size:  Width: " + ss.width + " Height: " + ss.height);
            if (ss.width * ss.height >= 640 * 480) {
                for (Camera.Size ps : pictureSizes) {
                    AppLogger.logInfo(TAG, "Checking picture Size:  Width: " + ps.width + " Height: " + ps.height);
                    // Each side ratio is an integer division, so diff is a whole number and the
                    // check passes only when the truncated ratios are equal; 1280x720 and 640x480
                    // both give 1 and match.
                    int diff = Math.abs(Math.max(ps.height, ps.width) / Math.min(ps.height, ps.width) - Math.max(ss.height, ss.width) / Math.min(ss.height, ss.width));
                    AppLogger.logInfo(TAG, "Difference: " + diff);
                    if (diff < 0.1) {
                        return ss;
                    }
                }
            }
            else {
                // Small sizes arrive in ascending order, so this ends as the largest size under
                // 640x480; it is returned only when no larger size finds a picture match, and
                // stays null if no size is that small.
                optimalPreviewSize = ss;
            }
        }
        return optimalPreviewSize;
    }


    /**
     * Returns a started session, or null when no camera is found or any step throws, in which case
     * a camera already opened is released.
     */
    public static PreviewSession openCamera(Context context, TextureView textureView, com.pelnenor.ncheck.ui.activity.util.NFaceAttributesView faceAttributeView, Camera.PreviewCallback prevCallback, int viewBoundOffset) {
        DeviceSettings.DisplayInfo display = DeviceSettings.getDisplayInfo(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
        Camera camera = null;

        AppLogger.logInfo(TAG, "Resetting camera");
        Pair<Camera.CameraInfo, Integer> cameraInfoPair = CameraUtils.findCamera(context);
        if (cameraInfoPair == null) {
            return null;
        }
        int cameraId = cameraInfoPair.second;
        Camera.CameraInfo cameraInfo = cameraInfoPair.first;
        Camera.Size previewSize;
        try {
            camera = Camera.open(cameraId);
            int degrees = computeCameraRotation(cameraInfo, display.getRotationDegrees());
            previewSize = CameraUtils.configureCamera(camera, degrees);
            // The layout uses the size read back from the camera, not the one requested.
            Camera.Size size2 = camera.getParameters().getPreviewSize();
            AppLogger.logInfo(TAG, "Picture format " + camera.getParameters().getPreviewFormat());
            AppLogger.logInfo(TAG, "Bits per Pixel: " + ImageFormat.getBitsPerPixel(camera.getParameters().getPreviewFormat()));

            ViewGroup.LayoutParams l = textureView.getLayoutParams();
            Point layoutParams = CameraUtils.computePreviewLayout(size2.width, size2.height, viewBoundOffset, display);
            l.width = layoutParams.x;
            l.height = layoutParams.y;
            AppLogger.logInfo(TAG, "Layout Width: " + l.width + "Layout Height: " + l.height);
            textureView.setLayoutParams(l);
            if (faceAttributeView != null) {
                l = faceAttributeView.getLayoutParams();
                l.width = layoutParams.x;
                l.height = layoutParams.y;

                faceAttributeView.setLayoutParams(l);
                faceAttributeView.invalidate();
            }
            camera.setPreviewTexture(textureView.getSurfaceTexture());
            // The callback is cleared before startPreview, and prevCallback is attached only once
            // the preview has started.
            camera.setPreviewCallback(null);
            camera.startPreview();
            camera.setPreviewCallback(prevCallback);

            return new PreviewSession(camera, cameraInfo, previewSize, degrees);
        } catch (Exception e) {
            AppLogger.logInfo(TAG, "Camera exception: " + e.toString());
            if (camera != null) {
                camera.release();
            }
            return null;
        }

    }

    /**
     * Returns the supported preview sizes, ascending by area, that also appear in the picture
     * list, where Camera.Size equality compares width and height. The preview list is sorted in
     * place.
     */
    public static List<Camera.Size> getCommonPreviewSizes(Camera camera) {
        Camera.Parameters cameraParameters = camera.getParameters();
        List<Camera.Size> previewSizes = new ArrayList<>();
        List<Camera.Size> videoSizes = cameraParameters.getSupportedPreviewSizes();
        List<Camera.Size> pictureSizes = cameraParameters.getSupportedPictureSizes();
        Comparator<Camera.Size> comparator = new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return (lhs.height * lhs.width) - (rhs.height * rhs.width);
            }
        };
        Collections.sort(videoSizes, comparator);
        for (Camera.Size videoSize : videoSizes) {
            if (pictureSizes.contains(videoSize)) {
                previewSizes.add(videoSize);
                AppLogger.logInfo(TAG, "Available sizes: " + videoSize.height + " x " + videoSize.width);
            }
        }
        return previewSizes;
    }

    /**
     * Saves the first camera whose facing differs from the stored value, which holds a facing
     * constant rather than a camera index; if every camera shares that facing, the setting is
     * unchanged.
     */
    public static void switchCamera(Context context) {
        int currentId = DeviceSettings.getFaceCaptureDeviceId(context);
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (currentId != cameraInfo.facing) {
                DeviceSettings.saveFaceCaptureDevice(context, cameraInfo.facing, cameraInfo.orientation);
                break;
            }
        }
    }

    /**
     * Returns and saves the first camera whose facing matches the stored value. Otherwise the last
     * camera enumerated is saved and returned, and with no cameras the result is null.
     */
    private static Pair<Camera.CameraInfo, Integer>  findCamera(Context context) {
        int selectedCameraId = 0;

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();

        int id = DeviceSettings.getFaceCaptureDeviceId(context);
        Pair<Camera.CameraInfo, Integer> selected = null;
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            // One CameraInfo instance is reused for every index, so each pair built here refers to
            // the object filled by the latest getCameraInfo call.
            selected = new Pair<Camera.CameraInfo, Integer>(cameraInfo, i);
            if (id == cameraInfo.facing) {
                selectedCameraId = i;
                DeviceSettings.saveFaceCaptureDevice(context, cameraInfo.facing, cameraInfo.orientation);
                return new Pair<Camera.CameraInfo, Integer>(cameraInfo, selectedCameraId);
            }
        }
        DeviceSettings.saveFaceCaptureDevice(context, cameraInfo.facing, cameraInfo.orientation);
        return selected;
   }
}
