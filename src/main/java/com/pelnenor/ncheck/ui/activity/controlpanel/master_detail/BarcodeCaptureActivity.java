/*
 * Shows a live camera preview on a TextureView and forwards each non-null preview frame, with its
 * size, to SessionState.writeBytes. The camera is opened once the texture surface exists, either
 * at once in onStart or later through onSurfaceTextureAvailable, and released when the surface is
 * destroyed, on stop, or before a camera switch. Frame delivery is attached in onResume and
 * detached in onPause, and the activity is registered as a SessionState listener only between
 * those two calls.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.WindowManager;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.ui.activity.util.CameraUtils;
import com.pelnenor.ncheck.ui.activity.util.SessionState;

public class BarcodeCaptureActivity
        extends Activity
        implements Camera.PreviewCallback, TextureView.SurfaceTextureListener,
        SessionState.SessionListener {
    private static final String TAG = "BarcodeCaptureActivity";
    private static int cameraId;
    private Camera camera;
    private TextureView textureView;

    private void openCamera() {
        AppLogger.logInfo(TAG, "Resetting camera");
        CameraUtils.PreviewSession previewSession = CameraUtils.openCamera(this, textureView, null, this, cameraId);
        // A null session leaves camera null, and the other methods check for null before touching
        // it.
        camera = previewSession != null ? previewSession.getCamera() : null;
    }

    private void releaseCamera() {
        if (camera != null) {
            // Clearing the frame callback first stops frames arriving while the camera is torn
            // down.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcodecapture);
        setTitle(getString(R.string.capture_barcode));
        textureView = (TextureView) findViewById(R.id.textureView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.facecapture_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_switch_camera:
                CameraUtils.switchCamera(BarcodeCaptureActivity.this);

                // After CameraUtils.switchCamera the current camera is released and reopened, so a
                // new preview session starts.
                releaseCamera();
                openCamera();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (camera != null) {
            camera.setPreviewCallback(null);
        }
        SessionState.removeListener(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data != null) {
            Camera.Size previewSize = this.camera.getParameters().getPreviewSize();
            // The frame bytes go out together with the current preview width and height read from
            // the camera parameters.
            SessionState.writeBytes(data, previewSize.width, previewSize.height);
        } else {
            AppLogger.logInfo(TAG, "Null data on On preview frame!");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Re-attaches the frame delivery removed in onPause; skipped when no camera is open.
        if (camera != null) {
            camera.setPreviewCallback(this);
        }
        SessionState.setListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        textureView.setSurfaceTextureListener(this);

        // When the surface already exists, onSurfaceTextureAvailable will not fire for it, so the
        // camera is opened here directly.
        if (textureView.isAvailable()) {
            openCamera();
        }
    }

    @Override
    protected void onStop() {
        // Releases only while the surface still exists; once it is destroyed,
        // onSurfaceTextureDestroyed has already released the camera.
        if (textureView.isAvailable() && camera != null) {
            AppLogger.logInfo(TAG, "releasing the camera in on stop");
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onStop();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        AppLogger.logInfo(TAG, "Surface Texture Available");
        openCamera();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        AppLogger.logInfo(TAG, "onSurfaceTextureDestroyed");
        // Release the camera:
        if (camera != null) {
            AppLogger.logInfo(TAG, "releasing the camera in on surface destroy");
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Returning true tells the TextureView it may release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        AppLogger.logInfo(TAG, "onSurfaceTextureSizeChanged");
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
