/*
 * Exposes one Android legacy camera as a video media device: initialize() opens the camera briefly
 * to list preview and picture formats and pick defaults, and it must run before startCapturing(),
 * which reads them. startCapturing() opens the camera on a HandlerThread, applies the formats, and
 * starts a preview into a SurfaceTexture that fills three recycled callback buffers. Each preview
 * frame becomes an NImage tagged with orientation transforms and goes into a queue of at most two
 * under captureLock, and getCameraFrame() blocks on that lock until a frame arrives or capturing
 * stops. Camera opening, autofocus and still capture each wait on their own monitor, with a
 * timeout, until an Android callback notifies it. An orientation listener keeps the latest device
 * angle, which is used when building the frame and still transforms.
 */
package com.pelnenor.devices.media;

import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.OrientationEventListener;

import com.pelnenor.devices.NCameraStatus;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NImageInfo;
import com.pelnenor.images.NImageRotateFlipType;
import com.pelnenor.io.NMemoryStream;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NRational;
import com.pelnenor.lang.NResult;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NMediaType;
import com.pelnenor.media.NVideoFormat;
import com.pelnenor.util.NPropertyBag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class NDMAndroidCameraDevice extends NDMMediaDevice {

	/**
	 * Key in the default shared preferences that holds the flash mode name; setFlashMode falls
	 * back to off when it is absent.
	 */
	private static final String FLASH_MODE = "flash_mode";
	
	private static final String TAG = NDMAndroidCameraDevice.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Android preview fps ranges are frame rates times 1000, so this caps the default 640x480
	 * choice in initialize at 24 fps.
	 */
	private static final int DEFAULT_MAX_FPS = 24000;
	/**
	 * Wait limits in milliseconds: autofocus callback here, then camera open on the capture
	 * thread, then the picture callback.
	 */
	private static final int focusTimeout = 20000;
	private static final int startCapturingTimeout = 10000;
	private static final int stillCaptureTimeout = 30000;

	private final int id;
	/**
	 * Assigned on the capture thread by the handler and read on caller threads, hence volatile;
	 * null before the first start and after each stop.
	 */
	private volatile Camera camera;
	private final int facing;
	/**
	 * Sensor mounting angle in degrees from CameraInfo, added to the device angle in getFlipType
	 * and getViewFlipType.
	 */
	private final int naturalOrientation;
	private SurfaceTexture surfaceTexture;

	// Orientation
	private int previousOrientation;
	/**
	 * Raw device angle from orientationListener, -1 until the first reading; previousOrientation
	 * holds the last known angle for unknown readings.
	 */
	private int orientation;

	// Still capture
	private volatile byte[] pictureBuffer;
	/**
	 * Guards mImageQueue: the preview callback notifies after adding, getCameraFrame waits, and
	 * stopCapturingInternal wakes every waiter.
	 */
	private final Object captureLock = new Object();

	/**
	 * Set by initialize and setFormat, and replaced by a clone of itself on every preview frame.
	 */
	private volatile NVideoFormat previewFormat;
	private volatile NVideoFormat pictureFormat;
	private List<NVideoFormat> previewFormats;
	private List<NVideoFormat> pictureFormats;
	/**
	 * initialize sets this to true for every camera; only focus regions are checked against the
	 * hardware.
	 */
	private boolean isFocusSupported;
	private boolean isFocusRegionSupported;
	private volatile boolean focusResult;
	
	// Synchronization events
	private final Object startPreviewEvt;
	/**
	 * Serializes still capture, format changes and still format changes so none runs while another
	 * is reconfiguring the camera.
	 */
	private final Object getFrameLock;
	private final Object pictureTakenEvt;
	private final Object focusEvt;
	
	// Capture thread
	private HandlerThread captureThread;
	private NDMAndroidCameraDeviceThreadHandler threadHandler;
	
	// Temp timestamp
	private long mGlobalTime;
	private long timeStamp;

	/**
	 * Maps Android focus coordinates (-1000 to 1000) to the 0 to 1 range: -1000 gives 0, 0 gives
	 * 0.5, 1000 gives 1.
	 */
	private static float androidToFocusRegionCoordinate(int coordinate) {
		return coordinate / 2000f + 0.5f;
	}

	/**
	 * Inverse of androidToFocusRegionCoordinate; ceil rounds up, so 0.25 gives -500 and 0.0004
	 * gives ceil(-999.2) = -999.
	 */
	private static int focusCoordinateToAndroidCoordinate(float coordinate) {
		if (coordinate > 1 || coordinate < 0) {
			throw new IllegalStateException("Invalid focus region");
		}
		return (int) Math.ceil(coordinate * 2000 - 1000);
	}
	
	// Maps the device orientation in degrees to a quadrant; unknown or out of range values give 0
	private static int getAndroidOrientation(int orientation) {
	    int result = 0;
	    if (orientation >= 45 && orientation < 135) {
	        result = 90;
	    } else if (orientation >= 135 && orientation < 225) {
	        result = 180;
	    } else if (orientation >= 225 && orientation < 315) {
	        result = 270;
	    }
	    
	    return result;
	}

	/**
	 * Adds the device quadrant to the sensor angle, mirrored for non-back cameras, and never
	 * flips. Front camera at 270 with the device at 90: 360 - 90 + 270 = 540, mod 360 is 180, so
	 * ROTATE_180. An orientation of -1 counts as quadrant 0.
	 */
	private static NImageRotateFlipType getFlipType(NDMAndroidCameraDevice dev, int orientation) {
		boolean front = false;
		int naturalOrientation = dev.naturalOrientation;
		if (dev.facing != Camera.CameraInfo.CAMERA_FACING_BACK) {
			front = true;
		}

		int rotate = getAndroidOrientation(orientation);

		if (front) {
			rotate = 360 - rotate + naturalOrientation;
		} else {
			rotate = rotate + naturalOrientation;
		}
		rotate %= 360;

		switch (rotate) {
		case 0:
			return NImageRotateFlipType.ROTATE_NONE_FLIP_NONE;
		case 90:
			return NImageRotateFlipType.ROTATE_90_FLIP_NONE;
		case 180:
			return NImageRotateFlipType.ROTATE_180_FLIP_NONE;
		case 270:
			return NImageRotateFlipType.ROTATE_270_FLIP_NONE;
		default:
			return NImageRotateFlipType.ROTATE_NONE_FLIP_NONE;
		}
	}

	/**
	 * Uses only the sensor angle, taken as its absolute value, and adds an X flip for non-back
	 * cameras. Front at 270: -270 becomes 270, giving ROTATE_270_FLIP_X; back at 90 gives
	 * ROTATE_90_FLIP_NONE.
	 */
	private static NImageRotateFlipType getViewFlipType(NDMAndroidCameraDevice dev) {
		boolean front = false;
		int naturalOrientation = dev.naturalOrientation;
		if (dev.facing != Camera.CameraInfo.CAMERA_FACING_BACK) {
			front = true;
		}

		int rotate = 0;

		if (front) {
			rotate = 0 - naturalOrientation;
		} else {
			rotate = 0 + naturalOrientation;
		}
		if (rotate < 0) {
			rotate *= -1;
		}
		rotate %= 360;

		switch (rotate) {
		case 0:
			if (front) {
				return NImageRotateFlipType.ROTATE_NONE_FLIP_X;
			}
			return NImageRotateFlipType.ROTATE_NONE_FLIP_NONE;
		case 90:
			if (front) {
				return NImageRotateFlipType.ROTATE_90_FLIP_X;
			}
			return NImageRotateFlipType.ROTATE_90_FLIP_NONE;
		case 180:
			if (front) {
				return NImageRotateFlipType.ROTATE_180_FLIP_X;
			}
			return NImageRotateFlipType.ROTATE_180_FLIP_NONE;
		case 270:
			if (front) {
				return NImageRotateFlipType.ROTATE_270_FLIP_X;
			}
			return NImageRotateFlipType.ROTATE_270_FLIP_NONE;
		default:
			if (front) {
				return NImageRotateFlipType.ROTATE_NONE_FLIP_X;
			}
			return NImageRotateFlipType.ROTATE_NONE_FLIP_NONE;
		}
	}
	
	/**
	 * Sizes each buffer as full-size luma plus two half-size chroma planes rounded up: 640x480
	 * gives 307200 + 2 * 320 * 240 = 460800 bytes. Three buffers rotate because every frame's
	 * buffer is handed back to the camera in previewCallback.
	 */
	private void initCameraBuffers(NDMAndroidCameraDevice dev) {
		Camera.Parameters parameters = dev.camera.getParameters();
		int previewWidth = parameters.getPreviewSize().width;
		int previewHeight = parameters.getPreviewSize().height;
		int bufLen = previewWidth
				* previewHeight
				+ 2
				* ((int) Math.ceil((double) previewWidth / 2))
				* ((int) Math.ceil((double) previewHeight / 2));

		for (int i = 0; i < 3; i++) {
			dev.camera.addCallbackBuffer(new byte[bufLen]);
		}
	}
	
	/**
	 * Only reads CameraInfo for facing and mounting angle; the camera itself is opened later in
	 * initialize and startCapturing.
	 */
	NDMAndroidCameraDevice(final int id) {
		super(NMediaType.VIDEO);
		this.camera = null;
		this.previewFormat = null;
		this.pictureFormat = null;
		this.surfaceTexture = null;
		this.previousOrientation = -1;
		this.orientation = -1;
		this.pictureBuffer = null;
		this.previewFormats = new ArrayList<NVideoFormat>();
		this.pictureFormats = new ArrayList<NVideoFormat>();
		this.focusResult = false;
		this.startPreviewEvt = new Object();
		this.captureThread = null;
		this.threadHandler = null;
		this.mGlobalTime = 0L;
		this.timeStamp = 0L;
		this.mImageQueue = null;
		this.getFrameLock = new Object();
		this.pictureTakenEvt = new Object();
		this.focusEvt = new Object();

    	final Camera.CameraInfo camInfo = new Camera.CameraInfo();
    	Camera.getCameraInfo(id, camInfo);
        this.id = id;
        this.facing = camInfo.facing;
        this.naturalOrientation = camInfo.orientation;
        this.surfaceTexture = new SurfaceTexture(id);
	}

	/**
	 * Sets the preferred flash mode only when the camera lists it. A null list logs and returns,
	 * and any exception is logged and swallowed, so startCapturing continues without flash.
	 */
	private void setFlashMode(Camera.Parameters parameterrs) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NCore.getContext());
			String mode = prefs.getString(FLASH_MODE, Camera.Parameters.FLASH_MODE_OFF);
			List<String> ms = parameterrs.getSupportedFlashModes();
			if (ms == null) {
				Log.e(TAG, "Camera does not support flash");
				return;
			}
			boolean success = false;
			for (String m : ms) {
				if (mode.equals(m)) {
					success = true;
					parameterrs.setFlashMode(mode);
				}
			}
			if (!success) {
				Log.e(TAG, "Unsupported flash mode for selected camera");
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
    /**
     * The camera is opened inside this handler so that the capture thread's looper receives the
     * camera callbacks; the notify wakes startCameraThread.
     */
    private final class NDMAndroidCameraDeviceThreadHandler extends Handler {
    	private static final int START_CAPTURE_MSG = 1;
    	
    	NDMAndroidCameraDeviceThreadHandler(Looper looper) {
    		super(looper);
    	}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case START_CAPTURE_MSG:
    			synchronized (startPreviewEvt) {
					camera = Camera.open(id);
					startPreviewEvt.notify();
				}
    			break;
    		default:
    			break;
    		}    		
    	}
    }
	
	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Refreshes previewFormat with a clone of itself, so the format's size and rate are
			// read fresh for each frame.
			previewFormat = (NVideoFormat) getCurrentFormat();
			NImage image = NImage.fromVideoSample(previewFormat, data);

			// The buffer is handed back to the camera for reuse
			camera.addCallbackBuffer(data);
			NImageInfo info = image.getInfo();
			
			// Only the info handle is disposed after tagging; the image itself lives on in the
			// queue.
			info.setProperty("ViewTransform", getViewFlipType(NDMAndroidCameraDevice.this));
			info.setTransform(getFlipType(NDMAndroidCameraDevice.this, orientation));
			info.dispose();

			synchronized (captureLock) {
				// With [a, b] queued, the arrival of c disposes a, leaving [b, c], so the queue
				// never holds more than two frames.
				if (mImageQueue.size() > 1) { // Keep only the most recent frames
					mImageQueue.remove(0).dispose();
				}
				mImageQueue.add(image);
				captureLock.notify(); // Notify that the image is captured
			}

		}
	};

	private final Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// focusCamera holds this monitor while it calls autoFocus, so this store and notify
			// cannot happen before it starts waiting.
			synchronized (focusEvt) {
				focusResult = success;
				focusEvt.notify();
			}
		}
	};

	private final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

		public void onPictureTaken(byte[] data, Camera camera) {
			// Delivered as the JPEG callback of takePicture; captureCameraStill collects and
			// clears the buffer after waking.
			synchronized (pictureTakenEvt) {
				pictureBuffer = data;
				pictureTakenEvt.notify();
			}
		}
	};

	@Override
	protected void dispose(boolean disposing) {
		super.dispose(disposing);
	}

	/**
	 * Opens the camera on the calling thread only to enumerate, then releases it so startCapturing
	 * can open it again on the capture thread.
	 */
	public final void initialize() {
		final Camera camera = Camera.open(id);
        final Camera.Parameters parameters = camera.getParameters();
        for (Camera.Size s : parameters.getSupportedPreviewSizes()) {
        	// One format per preview size and fps range; contains() drops entries that compare
        	// equal, such as ranges sharing the same minimum.
        	for (int[] f : parameters.getSupportedPreviewFpsRange()) {
        		NVideoFormat vf = new NVideoFormat();
        		vf.setWidth(s.width);
        		vf.setHeight(s.height);
        		vf.setMediaSubtype(825382478); // NV21 FourCC
        		// The frame rate is the range minimum over 1000, so a range of {15000, 30000}
        		// gives 15000/1000.
        		vf.setFrameRate(new NRational(f[0], 1000));
        		if (!previewFormats.contains(vf)) {
        			previewFormats.add(vf);
        		}
        	}
        }
        
        // Among 640x480 formats, the first is taken, then replaced by one at or under 24000 when
        // the current one exceeds the cap or is lower. Rates 30000, 15000, 24000 in that order end
        // at 24000; if every rate exceeds the cap, the first is kept.
        NVideoFormat maxformat = null;
        for (NVideoFormat f : previewFormats) {
        	if (f.getWidth() == 640 && f.getHeight() == 480) {
            	boolean found = false;
        		if (maxformat != null) {
        			if (f.getFrameRate().numerator <= DEFAULT_MAX_FPS
        					&& (maxformat.getFrameRate().numerator > DEFAULT_MAX_FPS
        					|| maxformat.getFrameRate().numerator < f.getFrameRate().numerator)) {
        				found = true;
        			}
        		} else {
        			found = true;
        		}
        		if (found) {
        			maxformat = f;
        		}
        	}
        }
        if (maxformat != null) {
        	try {
				previewFormat = (NVideoFormat) maxformat.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
        }
        
        // Fallback when no 640x480 format exists: the camera's current preview size and the
        // minimum of its current fps range.
        if (previewFormat == null) {
        	previewFormat = new NVideoFormat();
            previewFormat.setWidth(parameters.getPreviewSize().width);
            previewFormat.setHeight(parameters.getPreviewSize().height);
            previewFormat.setMediaSubtype(825382478);
            int[] range = new int[2];
            parameters.getPreviewFpsRange(range);
            previewFormat.setFrameRate(new NRational(range[0], 1000));
        }
        
        // Every supported picture size, with no frame rate and no duplicate check.
        for (Camera.Size s : parameters.getSupportedPictureSizes()) {
    		NVideoFormat vf = new NVideoFormat();
    		vf.setWidth(s.width);
    		vf.setHeight(s.height);
    		vf.setMediaSubtype(825382478);
    		pictureFormats.add(vf);
        }
        
        // Picks the largest pixel area as the default still size; on a tie the first listed size
        // stays.
        maxformat = null;
        if (pictureFormats != null && !pictureFormats.isEmpty()) {
        	for (NVideoFormat format : pictureFormats) {
    			if (maxformat == null || format.getWidth() * format.getHeight() > maxformat.getWidth() * maxformat.getHeight()) {
    				maxformat = format;
    			}
    		}
        }
        if (maxformat != null) {
			try {
				pictureFormat = (NVideoFormat) maxformat.clone();
			} catch (CloneNotSupportedException e) {
				Log.e(TAG, e.getMessage(), e);
			}
        }
        
        if (pictureFormat == null) {
        	pictureFormat = new NVideoFormat();
        	pictureFormat.setWidth(parameters.getPictureSize().width);
        	pictureFormat.setHeight(parameters.getPictureSize().height);
        	pictureFormat.setMediaSubtype(825382478);
        }
        
        // Focus areas need API level 14 or later, where getMaxNumFocusAreas exists.
        isFocusRegionSupported =
        		Build.VERSION.SDK_INT > 13
                && parameters.getMaxNumFocusAreas() > 0;
        
        isFocusSupported = true;
		camera.release();
	}

	@Override
	public boolean isFocusRegionSupported() {
		return isFocusRegionSupported;
	}

	@Override
	public boolean isFocusSupported() {
		return isFocusSupported;
	}

	/**
	 * Clears the focus areas, so the camera uses its default, then cancels any autofocus in
	 * progress.
	 */
	@Override
	public void resetFocus() {
		if (!isFocusSupported()) {
			check(new UnsupportedOperationException("Camera focus is not supported"));
		}

        if (isFocusRegionSupported()) {
            Camera.Parameters params = camera.getParameters();
            params.setFocusAreas(null);
            camera.setParameters(params);
        }

        camera.cancelAutoFocus();
	}

	/**
	 * Converts each 0 to 1 edge to Android coordinates, so (0.25, 0.25, 0.75, 0.75) becomes (-500,
	 * -500, 500, 500), and sets it as the only area with weight 1000.
	 */
	@Override
	public void seFocusRegion(RectF region) {
		int left = 0, top = 0, right = 0, bottom = 0;
        try {
            left = focusCoordinateToAndroidCoordinate(region.left);
            top = focusCoordinateToAndroidCoordinate(region.top);
            right = focusCoordinateToAndroidCoordinate(region.right);
            bottom = focusCoordinateToAndroidCoordinate(region.bottom);
        } catch (IllegalStateException e) {
            check(e);
        }

        Rect focusRect = new Rect(left, top, right, bottom);

        List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
        focusAreas.add(new Camera.Area(focusRect, 1000));

		Camera.Parameters params = camera.getParameters();
		params.setFocusAreas(focusAreas);
		camera.setParameters(params);
	}

	/**
	 * Returns null when regions are unsupported or none are set; otherwise it converts the first
	 * area back, so -500 gives 0.25.
	 */
	@Override
	public RectF getFocusRegion() {
		if (!isFocusRegionSupported()) {
			return null;
		}

        Camera.Parameters params = camera.getParameters();
        List<Camera.Area> areaList = params.getFocusAreas();
        if (areaList != null && areaList.size() > 0) {
            Camera.Area area = areaList.get(0); // only the first focus area is used

            float left = androidToFocusRegionCoordinate(area.rect.left);
            float top = androidToFocusRegionCoordinate(area.rect.top);
            float right = androidToFocusRegionCoordinate(area.rect.right);
            float bottom = androidToFocusRegionCoordinate(area.rect.bottom);
            
            return new RectF(left, top, right, bottom);
        } else {
            return null;
        }
	}

	/**
	 * Returns clones so callers cannot change the stored list, and returns null when the list is
	 * empty.
	 */
	@Override
	public NMediaFormat[] getFormats() {
		if (previewFormats != null && previewFormats.size() > 0) {
			NMediaFormat[] formats = new NMediaFormat[previewFormats.size()];
			for (int i = 0; i < previewFormats.size(); i++) {
				try {
					formats[i] = (NMediaFormat) previewFormats.get(i).clone();
				} catch (CloneNotSupportedException e) {
					check(e);
				}
			}
			return formats;
		} else {
			return null;
		}
	}

	@Override
	public NVideoFormat getCameraCurrentStillFormat() {
		NVideoFormat format = null;
		try {
			format = (NVideoFormat) pictureFormat.clone();
		} catch (CloneNotSupportedException e) {
			check(e);
		}
		return format;
	}

	@Override
	public NVideoFormat[] getCameraStillFormats() {
		if (pictureFormats != null && pictureFormats.size() > 0) {
			NVideoFormat[] formats = new NVideoFormat[pictureFormats.size()];
			for (int i = 0; i < pictureFormats.size(); i++) {
				try {
					formats[i] = (NVideoFormat) pictureFormats.get(i).clone();
				} catch (CloneNotSupportedException e) {
					check(e);
				}
			}
			return formats;
		} else {
			return null;
		}
	}

	/**
	 * Stops the preview and detaches callbacks before releasing the camera, then quits the capture
	 * thread. With stopped false, called from setFormat, the capturing flag stays true, so blocked
	 * getCameraFrame callers keep waiting through the restart. The queued frames are disposed and
	 * notifyAll wakes every waiter to recheck that flag.
	 */
	private void stopCapturingInternal(boolean stopped) {
		camera.stopPreview();
		camera.setPreviewCallbackWithBuffer(null);
		camera.setPreviewCallback(null);
		surfaceTexture.release();
		camera.release();
		camera = null;

		if (captureThread != null) {
			captureThread.quit();
			captureThread = null;
		}

		orientationListener.disable();
		setCapturing(!stopped);

		synchronized (captureLock) {
			if (mImageQueue != null && !mImageQueue.isEmpty()) {
				for (Iterator<NImage> iter = mImageQueue.iterator(); iter.hasNext();) {
						NImage image = iter.next();
						iter.remove();
						image.dispose();
				}
			}
			captureLock.notifyAll();
		}		
	}
	
	@Override
	public void stopCapturing() {
		stopCapturingInternal(true);
	}
	
	/**
	 * An unknown reading reuses the last known angle, which is -1 before any reading; enabled in
	 * startCapturing and disabled on stop.
	 */
	private OrientationEventListener orientationListener = new OrientationEventListener(NCore.getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
		@Override
		public void onOrientationChanged(int orientationRaw) {
			if (orientationRaw == OrientationEventListener.ORIENTATION_UNKNOWN) {
				orientation = previousOrientation;
			} else {
				orientation = orientationRaw;
				previousOrientation = orientationRaw;
			}
		}
	};
	
	/**
	 * Created on the first startCapturing and kept across restarts; guarded by captureLock.
	 */
	private List<NImage> mImageQueue;
	
	/**
	 * The open message is sent while startPreviewEvt is held, so the handler's notify cannot come
	 * before the wait; after a timeout this returns with camera not yet set.
	 */
	private void startCameraThread() {
		captureThread = new HandlerThread("Camera: " + id +" thread");
		captureThread.start();
		threadHandler = new NDMAndroidCameraDeviceThreadHandler(captureThread.getLooper());
		synchronized (startPreviewEvt) {
			threadHandler.sendEmptyMessage(NDMAndroidCameraDeviceThreadHandler.START_CAPTURE_MSG);

			try {
				startPreviewEvt.wait(startCapturingTimeout);
			} catch (InterruptedException e) {
				NResult.check(NError.setLast(e));
			}
		}
	}

	/**
	 * Order matters: open the camera, set parameters, attach the texture and callback, queue
	 * buffers, then start the preview and set the flag.
	 */
	@Override
	public void startCapturing() {
		if (mImageQueue == null) {
			mImageQueue = new ArrayList<NImage>();;
		}

		startCameraThread();
		Camera.Parameters parameters = camera.getParameters();
		// The camera takes all parameters or none: one it rejects ends the start, with the camera
		// released, and is reported.
		try {
			parameters.setPreviewSize(previewFormat.getWidth(), previewFormat.getHeight());
			parameters.setPreviewFormat(ImageFormat.NV21);
            // Picks the supported range whose minimum equals the frame rate numerator and has the
            // largest maximum: for 15000, ranges {15000, 15000} and {15000, 30000} give {15000,
            // 30000}.
            int[] fps = {previewFormat.getFrameRate().numerator, 0};
            for (int[] range : parameters.getSupportedPreviewFpsRange()) {
                if (range[0] == fps[0]) {
                    if (range[1] >= fps[1]) {
                        fps = range;
                    }
                }
            }
			parameters.setPreviewFpsRange(fps[0], fps[1]);
				
			parameters.setPictureSize(pictureFormat.getWidth(), pictureFormat.getHeight());
			
			setFlashMode(parameters);
			camera.setParameters(parameters);
		} catch (Throwable e) {
			stopCapturingInternal(true);
			check(e);
		}
		
		// A new texture each start, because stopCapturingInternal releases the previous one; the
		// preview needs a target even though frames are read from callbacks.
		surfaceTexture = new SurfaceTexture(id);
		try {
    	    camera.setPreviewTexture(surfaceTexture);
    	    camera.setPreviewCallbackWithBuffer(previewCallback);
       	} catch (IOException e) {
    	    check(e);
        }
		
        initCameraBuffers(this);
		orientationListener.enable();
		camera.startPreview();
		setCapturing(true);
	}

	@Override
	public NCameraStatus captureCameraStill() {
		// The orientation is snapshot when the shot is taken, so later device turns don't change
		// the still's transform.
		int orientation = -1;
		NMemoryStream stream = null;
		synchronized (getFrameLock) {
			synchronized (pictureTakenEvt) {
				try {
					orientation = this.orientation;
					// takePicture is called while pictureTakenEvt is held, so the callback's
					// notify cannot come before the wait.
					camera.takePicture(null, null, null, pictureCallback);
			
					pictureTakenEvt.wait(stillCaptureTimeout);
				} catch (InterruptedException e) {
					check(e);
				} finally {
					// Taking a picture stops the preview, so it is restarted whether the wait
					// finished, timed out or was interrupted.
					camera.startPreview();
				}
				
				byte[] buffer = pictureBuffer;
				// Cleared so a later capture that times out does not return this picture; after a
				// timeout the stream passed on is null.
				pictureBuffer = null;
				if (buffer != null) {
					stream = new NMemoryStream(buffer);
				}
			}
		}
		if (stillCapturedCallback != null) {
			
			NPropertyBag properties = new NPropertyBag();
			properties.add("Transform", getFlipType(this, orientation).getValue());
			properties.add("ViewTransform", getViewFlipType(this).getValue());
			stillCapturedCallback.stillCaptured(this, stream, null, properties, pCaptureParam);
			// The status reflects only whether a still callback is registered, not whether a
			// picture arrived.
			return NCameraStatus.OK;
		} else {
			return NCameraStatus.NONE;
		}
	}

	@Override
	public NCameraStatus focusCamera() {
		if (!isFocusSupported()) {
			check(new UnsupportedOperationException("Camera focus is not supported"));
		}
		// Serializes focus requests; a previous autofocus is cancelled before the new one starts.
		synchronized (this) {
			boolean success = false;
			synchronized (focusEvt) {
				camera.cancelAutoFocus();
				camera.autoFocus(focusCallback);

				try {
					// Reset before waiting, so a timeout without a callback reports
					// AUTO_FOCUS_FAILURE.
					focusResult = false;
					focusEvt.wait(focusTimeout);
					success = focusResult;
				} catch (InterruptedException e) {
					check(e);
				}
			}
			
			if (success) {
				return NCameraStatus.OK;
			} else {
				return NCameraStatus.AUTO_FOCUS_FAILURE;
			}
		}
	}

	/**
	 * Restarts the camera with the new preview format, storing the caller's object as given.
	 */
	@Override
	public void setFormat(NMediaFormat format) {
		synchronized (getFrameLock) {
			stopCapturingInternal(false);
			previewFormat = (NVideoFormat) format;
			startCapturing();
		}
	}

	/**
	 * Returns the oldest queued frame, which then belongs to the caller since it leaves the queue.
	 * Blocks until a frame arrives, and returns null once capturing is off; interrupts are ignored
	 * and the loop waits again.
	 */
	@Override
	public NImage getCameraFrame() {
		synchronized (captureLock) {
			while (isCapturing()) // While the video capturing is on
			{
				if (mImageQueue.size() > 0) {
					return mImageQueue.remove(0);
				}

				try {
					captureLock.wait();
				} catch (InterruptedException e) {
					// Ignore interrupted
				}
			}

			return null;
		}
	}

	@Override
	public NMediaFormat getCurrentFormat() {
		NVideoFormat format = null;
		try {
			format = (NVideoFormat) previewFormat.clone();
		} catch (CloneNotSupportedException e) {
			check(e);
		}
		return format;
	}

	/**
	 * Any facing other than front is labelled "Rear".
	 */
	@Override
	public String getDisplayName() {
		String type = new String();
		if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			type = "Front";
		} else {
			type = "Rear";
		}
		
		return getMake() + " Camera (" + type + ")";
	}

	/**
	 * The display name plus the camera index, for example "... Camera (Rear) #0".
	 */
	@Override
	public String getId() {
		return getDisplayName() + " #" + id;
	}

	/**
	 * The format must equal one in pictureFormats; it is applied to the open camera at once and
	 * stored as given, not cloned.
	 */
	@Override
	public void setCameraCurrentStillFormat(NVideoFormat format) {
		if (!pictureFormats.contains(format)) {
			check(new IllegalArgumentException("Format is not supported"));
		}
		
		synchronized (getFrameLock) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPictureSize(format.getWidth(), format.getHeight());
			parameters.setPictureFormat(ImageFormat.NV21);
			camera.setParameters(parameters);
			pictureFormat = format;
		}
	}

}
