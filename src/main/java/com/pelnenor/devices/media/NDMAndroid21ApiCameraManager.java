/*
 * Drives one camera at a time through the camera2 API on its own handler thread. startCapturing
 * opens the camera, builds the preview and still ImageReaders, creates a session with a repeating
 * preview request, and waits on lock until that finishes. frameAvailable converts each preview
 * image to NV21 and queues it, getCameraFrame hands frames out, and captureCameraStill issues one
 * still request and waits for stillAvailable. Every shared field is guarded by lock, which is also
 * the monitor for all waits and notifications between caller threads and the handler thread;
 * stopCapturing tears everything down.
 */
package com.pelnenor.devices.media;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import com.pelnenor.devices.NCameraStatus;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.images.NImage;
import com.pelnenor.io.NMemoryStream;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NRational;
import com.pelnenor.media.NVideoFormat;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the cameras of the Android camera2 API for NDMAndroid21ApiCameraDevice: one camera at a
 * time streams NV21 preview frames into a queue of the two most recent images and takes JPEG
 * stills on request.
 */
final class NDMAndroid21ApiCameraManager {

	/** NV21 FourCC, the media subtype the legacy camera device also reports. */
	private static final int NV21_SUBTYPE = 825382478;
	/**
	 * Milliseconds startCapturing waits for the camera to open and its session to be configured.
	 */
	private static final int OPEN_TIMEOUT = 10000;
	/**
	 * Milliseconds captureCameraStill waits for the JPEG of one still.
	 */
	private static final int STILL_TIMEOUT = 30000;

	/**
	 * Created lazily by getInstance, which is synchronized on the class, so one manager serves
	 * every camera device.
	 */
	private static NDMAndroid21ApiCameraManager instance;

	private final Object lock = new Object();
	/**
	 * Converted preview frames, oldest first; frameAvailable keeps at most two, and frames taken
	 * out by getCameraFrame are no longer disposed here.
	 */
	private final List<NImage> frames = new ArrayList<NImage>();
	/**
	 * The device currently capturing, or null; callbacks check it to drop work that arrives after
	 * a stop.
	 */
	private NDMAndroid21ApiCameraDevice device;
	private HandlerThread thread;
	private Handler handler;
	private CameraDevice camera;
	private CameraCaptureSession session;
	private ImageReader previewReader;
	private ImageReader stillReader;
	/**
	 * JPEG bytes of the latest still, set by stillAvailable and consumed and cleared by
	 * captureCameraStill.
	 */
	private byte[] still;

	private NDMAndroid21ApiCameraManager() {
	}

	static synchronized NDMAndroid21ApiCameraManager getInstance() {
		if (instance == null) {
			instance = new NDMAndroid21ApiCameraManager();
		}
		return instance;
	}

	private static CameraManager cameraManager() {
		return (CameraManager) NCore.getContext().getSystemService(Context.CAMERA_SERVICE);
	}

	static String[] getCameraIdList() {
		try {
			return cameraManager().getCameraIdList();
		} catch (CameraAccessException e) {
			NDMMediaDevice.check(e);
			// Reached only if NDMMediaDevice.check returns instead of throwing; the camera list is
			// then reported as empty.
			return new String[0];
		}
	}

	private static List<NVideoFormat> formats(String id, int imageFormat) {
		List<NVideoFormat> result = new ArrayList<NVideoFormat>();
		try {
			StreamConfigurationMap map = cameraManager().getCameraCharacteristics(id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			// A camera with no stream configuration map, or with no sizes for the format, yields
			// an empty list.
			Size[] sizes = map == null ? null : map.getOutputSizes(imageFormat);
			for (Size size : sizes == null ? new Size[0] : sizes) {
				NVideoFormat format = new NVideoFormat();
				format.setWidth(size.getWidth());
				format.setHeight(size.getHeight());
				format.setMediaSubtype(NV21_SUBTYPE);
				long duration = map.getOutputMinFrameDuration(imageFormat, size);
				if (duration > 0) {
					// Frame duration is in nanoseconds, so the rate is 1e9 divided by it and
					// truncated: a 33333333 ns minimum gives 30 frames per second. A duration of 0
					// sets no rate and avoids dividing by zero.
					format.setFrameRate(new NRational((int) (1000000000L / duration), 1));
				}
				result.add(format);
			}
		} catch (CameraAccessException e) {
			NDMMediaDevice.check(e);
		}
		return result;
	}

	List<NVideoFormat> getFormats(String id) {
		// Preview sizes are those the camera can output as YUV_420_888, the format of the preview
		// reader.
		return formats(id, ImageFormat.YUV_420_888);
	}

	List<NVideoFormat> getStillFormats(String id) {
		// Still sizes come from the JPEG outputs, matching the still reader.
		return formats(id, ImageFormat.JPEG);
	}

	String getDisplayName(NDMAndroid21ApiCameraDevice dev) {
		Integer facing = null;
		try {
			facing = cameraManager().getCameraCharacteristics(dev.getId()).get(CameraCharacteristics.LENS_FACING);
		} catch (CameraAccessException e) {
			NDMMediaDevice.check(e);
		}
		// Any facing other than front, including an external lens or a lookup that failed, is
		// named Rear.
		String type = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT ? "Front" : "Rear";
		return dev.getMake() + " Camera (" + type + ")";
	}

	void startCapturing(final NDMAndroid21ApiCameraDevice dev) {
		synchronized (lock) {
			if (device != null) {
				// Only one camera runs at a time; the lock is reentrant, so stopCapturing can take
				// it again while it is held here.
				stopCapturing(device);
			}
			device = dev;
			// A dedicated HandlerThread runs every camera and reader callback, so those callbacks
			// can take lock while the caller waits on it below.
			thread = new HandlerThread("Camera: " + dev.getId() + " thread");
			thread.start();
			handler = new Handler(thread.getLooper());
			NVideoFormat preview = (NVideoFormat) dev.getCurrentFormat();
			NVideoFormat picture = dev.getCameraCurrentStillFormat();
			// The preview reader holds up to three images; frameAvailable takes the latest and
			// closes it, so slots are returned promptly.
			previewReader = ImageReader.newInstance(preview.getWidth(), preview.getHeight(), ImageFormat.YUV_420_888, 3);
			previewReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
				@Override
				public void onImageAvailable(ImageReader reader) {
					frameAvailable(reader);
				}
			}, handler);
			// One still image slot is enough, because captureCameraStill waits for each still
			// before returning.
			stillReader = ImageReader.newInstance(picture.getWidth(), picture.getHeight(), ImageFormat.JPEG, 1);
			stillReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
				@Override
				public void onImageAvailable(ImageReader reader) {
					stillAvailable(reader);
				}
			}, handler);
			try {
				// openCamera returns at once and reports on handler; the wait below releases lock
				// so onOpened and the session callbacks can take it.
				cameraManager().openCamera(dev.getId(), new CameraDevice.StateCallback() {
					@Override
					public void onOpened(CameraDevice cameraDevice) {
						synchronized (lock) {
							camera = cameraDevice;
							createSession();
						}
					}

					@Override
					public void onDisconnected(CameraDevice cameraDevice) {
						// Only the camera is closed here; the readers, thread and device field
						// stay until stopCapturing.
						cameraDevice.close();
					}

					@Override
					public void onError(CameraDevice cameraDevice, int error) {
						// On error the waiting startCapturing is woken at once; session is still
						// null, so it reports that capturing did not start.
						cameraDevice.close();
						synchronized (lock) {
							lock.notifyAll();
						}
					}
				}, handler);
				// A single wait, so any notifyAll on lock or the timeout ends it, whether or not a
				// session exists yet.
				lock.wait(OPEN_TIMEOUT);
			} catch (CameraAccessException | SecurityException | InterruptedException e) {
				NDMMediaDevice.check(e);
			}
			// Capturing counts as started only if onConfigured stored a session before the wait
			// ended.
			dev.setCapturing(session != null);
		}
	}

	/**
	 * Called with the lock held once the camera is open: starts the repeating preview request.
	 */
	private void createSession() {
		try {
			// Both reader surfaces are configured up front, so stills can be taken later on the
			// same session without reconfiguring it.
			camera.createCaptureSession(Arrays.asList(previewReader.getSurface(), stillReader.getSurface()), new CameraCaptureSession.StateCallback() {
				@Override
				public void onConfigured(CameraCaptureSession captureSession) {
					synchronized (lock) {
						try {
							CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
							// The repeating request targets only the preview surface, so the still
							// reader gets images only from the explicit capture in
							// captureCameraStill.
							request.addTarget(previewReader.getSurface());
							captureSession.setRepeatingRequest(request.build(), null, handler);
							// Set only after the repeating request is accepted; startCapturing
							// treats a non-null session as success.
							session = captureSession;
						} catch (CameraAccessException e) {
							NDMMediaDevice.check(e);
						} finally {
							// Wakes startCapturing on success and failure alike, so it does not
							// sit out the full timeout once configuration ends.
							lock.notifyAll();
						}
					}
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession captureSession) {
					synchronized (lock) {
						lock.notifyAll();
					}
				}
			}, handler);
		} catch (CameraAccessException e) {
			NDMMediaDevice.check(e);
		}
	}

	private void frameAvailable(ImageReader reader) {
		// acquireLatestImage drops older queued images, so a slow consumer skips frames instead of
		// stalling the reader.
		Image image = reader.acquireLatestImage();
		if (image == null) return;
		try {
			// The conversion runs before lock is taken, so caller threads are not held up by the
			// copy.
			byte[] nv21 = toNV21(image);
			synchronized (lock) {
				// A frame that arrives after stopCapturing cleared device is dropped.
				if (device == null) return;
				NImage frame = NImage.fromVideoSample((NVideoFormat) device.getCurrentFormat(), nv21);
				// Keep only the most recent frames
				if (frames.size() > 1) {
					// With two frames queued, the oldest is disposed before the new one is added:
					// a queue of A and B plus C becomes B and C, and A's native image is released.
					frames.remove(0).dispose();
				}
				frames.add(frame);
				// Wakes getCameraFrame if it is waiting for a frame.
				lock.notifyAll();
			}
		} finally {
			// The image is always returned to the reader; otherwise its slots fill and no new
			// frames arrive.
			image.close();
		}
	}

	private void stillAvailable(ImageReader reader) {
		Image image = reader.acquireLatestImage();
		if (image == null) return;
		try {
			// A JPEG image has one plane holding the encoded bytes; they are copied out because
			// the buffer is no longer valid after close.
			ByteBuffer buffer = image.getPlanes()[0].getBuffer();
			byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			synchronized (lock) {
				// Only the latest still is kept; captureCameraStill cleared the field before
				// issuing its request.
				still = bytes;
				lock.notifyAll();
			}
		} finally {
			image.close();
		}
	}

	/**
	 * Copies a YUV_420_888 image into NV21: the Y plane, then V and U interleaved at half size.
	 */
	private static byte[] toNV21(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();
		// Y takes one byte per pixel and each 2x2 block one V and one U byte, with odd sizes
		// rounded up: 640 x 480 needs 307200 + 2 * 320 * 240 = 460800 bytes.
		byte[] out = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
		Image.Plane[] planes = image.getPlanes();
		int pos = 0;
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				// Indexing through row and pixel strides handles padded rows and planes whose
				// samples are not adjacent.
				out[pos++] = planes[0].getBuffer().get(row * planes[0].getRowStride() + col * planes[0].getPixelStride());
			}
		}
		for (int row = 0; row < (height + 1) / 2; row++) {
			for (int col = 0; col < (width + 1) / 2; col++) {
				// In YUV_420_888 plane 1 is U and plane 2 is V; NV21 stores V first, so plane 2 is
				// written before plane 1 at each chroma position.
				out[pos++] = planes[2].getBuffer().get(row * planes[2].getRowStride() + col * planes[2].getPixelStride());
				out[pos++] = planes[1].getBuffer().get(row * planes[1].getRowStride() + col * planes[1].getPixelStride());
			}
		}
		return out;
	}

	void stopCapturing(NDMAndroid21ApiCameraDevice dev) {
		synchronized (lock) {
			// A stop for a device that is not the current one does nothing, so a late stop cannot
			// tear down a camera another device has since started.
			if (device != dev) return;
			// The session is closed before the camera and readers it uses, and quitSafely lets the
			// thread finish callbacks that are already due.
			if (session != null) session.close();
			if (camera != null) camera.close();
			if (previewReader != null) previewReader.close();
			if (stillReader != null) stillReader.close();
			if (thread != null) thread.quitSafely();
			session = null;
			camera = null;
			previewReader = null;
			stillReader = null;
			thread = null;
			device = null;
			// Frames still queued are disposed here; frames already handed out by getCameraFrame
			// are not touched.
			for (NImage frame : frames) {
				frame.dispose();
			}
			frames.clear();
			// Wakes any getCameraFrame or captureCameraStill waiter so it sees device cleared and
			// returns.
			lock.notifyAll();
		}
		// Reached only when dev was the current device, because the early return above leaves the
		// method.
		dev.setCapturing(false);
	}

	/**
	 * Blocks until a frame is queued or capturing stops; frames are returned oldest first.
	 */
	NImage getCameraFrame() {
		synchronized (lock) {
			// Because the condition is checked again after every wakeup, a spurious wakeup or an
			// ignored interrupt only re-checks the queue.
			while (device != null && device.isCapturing()) {
				if (!frames.isEmpty()) {
					return frames.remove(0);
				}
				try {
					// Waits without a timeout; frameAvailable and stopCapturing both notify.
					lock.wait();
				} catch (InterruptedException e) {
					// Ignore interrupted
				}
			}
			return null;
		}
	}

	NCameraStatus captureCameraStill(NDMAndroid21ApiCameraDevice dev, NDMInterfaceV1.CameraStillCaptured callback, Pointer param) {
		NMemoryStream stream = null;
		synchronized (lock) {
			// Fails unless dev is the current device and its session has been configured.
			if (device != dev || session == null) {
				NDMMediaDevice.check(new IllegalStateException("Camera is not capturing"));
			}
			// Cleared first, so the loop below waits for this request's image rather than an
			// earlier one.
			still = null;
			try {
				CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
				request.addTarget(stillReader.getSurface());
				session.capture(request.build(), null, handler);
				long deadline = System.currentTimeMillis() + STILL_TIMEOUT;
				long remaining = STILL_TIMEOUT;
				// Remaining time is recomputed from the clock, so repeated wakeups never stretch
				// the total wait: woken after 12000 ms, the next wait is 18000 ms.
				while (still == null && device == dev && remaining > 0) {
					lock.wait(remaining);
					remaining = deadline - System.currentTimeMillis();
				}
			} catch (CameraAccessException | InterruptedException e) {
				NDMMediaDevice.check(e);
			}
			// After a timeout no picture is there and the callback receives a null stream.
			if (still != null) {
				stream = new NMemoryStream(still);
			}
			// Cleared so the next capture starts without a stale picture.
			still = null;
		}
		// With no callback, the picture is not delivered and NONE is returned.
		if (callback == null) {
			return NCameraStatus.NONE;
		}
		// Runs after lock is released, so the handler thread can keep queueing frames while the
		// callback works.
		callback.stillCaptured(dev, stream, null, new NPropertyBag(), param);
		return NCameraStatus.OK;
	}
}
