/*
 * Adapts fingerprint scanners driven by the IBScanUltimate SDK to the module framework's device
 * interface on Android. The singleton module from moduleOf finds attached scanners through
 * UsbManager in plugInternal and updateDeviceListInternal, and wraps each one in an
 * NDMIntegratedBiometricsDevice that callers then reach by handle. A capture runs through
 * captureFScanner: init gets USB permission and opens the device, an SDK listener writes images
 * and statuses into the device object, and a 50 ms polling loop drives capture start, cancellation
 * and LEDs until the status is final. finishCapture then closes the device. The isCapturing flag
 * and each device's captureEvent monitor link capture to cancel, and SDK errors go through check
 * into the framework's error state.
 */
package com.pelnenor.devices.fscanners.integratedbiometrics;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.integratedbiometrics.ibscanultimate.IBScan;
import com.integratedbiometrics.ibscanultimate.IBScanDevice;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.FingerCountState;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.FingerQualityState;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.ImageData;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.ImageFormat;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.ImageType;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.PlatenState;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.SegmentPosition;
import com.integratedbiometrics.ibscanultimate.IBScanDeviceListener;
import com.integratedbiometrics.ibscanultimate.IBScanException;
import com.integratedbiometrics.ibscanultimate.IBScanListener;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.lang.ExternalException;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public final class NDMIntegratedBiometrics extends NDMModuleV1Impl {
	/**
	 * Lazily created by moduleOf and never replaced afterwards, so every framework call reaches
	 * this one object and its isCapturing flag.
	 */
	private static NDMIntegratedBiometrics instance;

	/**
	 * Product ids matched against UsbDevice.getProductId() by IBScanDeviceDescription; PID_UNKNOWN
	 * backs the UNKNOWN entry that unmatched ids fall back to.
	 */
	private static final int PID_UNKNOWN = 0;
	@SuppressWarnings("unused")
	private static final int PID_CURVE = 4100;
	@SuppressWarnings("unused")
	private static final int PID_WATSON = 4101;
	@SuppressWarnings("unused")
	private static final int PID_WATSON_REV1 = 4102;
	@SuppressWarnings("unused")
	private static final int PID_SHERLOCK = 4112;
	@SuppressWarnings("unused")
	private static final int PID_WATSON_MINI = 4128;
	@SuppressWarnings("unused")
	private static final int PID_COLUMBO = 4352;
	@SuppressWarnings("unused")
	private static final int PID_HOLMES = 4608;
	@SuppressWarnings("unused")
	private static final int PID_KOJAK = 4864;

	private static final String MODULE_NAME = "NdmIntegratedBiometrics";
	private static final String MODULE_COPYRIGHT_YEARS = "2013-2018";
	private static final int MODULE_VERSION_REVISION = 0;
	private static final int MODULE_VERSION_BUILD = 0;

	/** Component version major */
	private static final int COMPONENT_VERSION_MAJOR = 10;

	/** Component version minor */
	private static final int COMPONENT_VERSION_MINOR = 0;

	private static final String NDM_INTEGRATED_BIOMETRICS_MAKE = "Integrated Biometrics";

	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";
	private static final String PLUGIN_NAME = "IntegratedBiometrics";

	private static final String TAG = NDMIntegratedBiometrics.class.getSimpleName();

	/**
	 * Action string shared by the broadcast PendingIntent built in plugInternal and the
	 * IntentFilter in requestPermission, so the permission reply reaches usbReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = NDMIntegratedBiometrics.class.getName() + ".USB_PERMISSION";

	/**
	 * Static LED bit mask rebuilt from zero on each capture-loop pass; mapLEDs ORs bits into it
	 * and also returns it, so the caller's own OR adds nothing new.
	 */
	private static int LEDsStatus;

	/**
	 * Module-wide guard set for the whole of captureFScanner; it blocks a second capture and
	 * freezes the device list while set. It is volatile because cancel reads it from other
	 * threads.
	 */
	private volatile boolean isCapturing = false;

	/**
	 * True when checkCredenceService found its named service process at plug time; ibScanLib then
	 * stays null and the device list is never rescanned.
	 */
	private boolean mCredenceDevice = false;
	private IBScan ibScanLib = null;
	/**
	 * Monitor on which init waits for the SDK's asynchronous open callback.
	 */
	private Object lock = new Object();
	private PendingIntent permissionIntent = null;
	/**
	 * Set by usbReceiver and read in requestPermission's wait loop, both while holding the
	 * permissionIntent monitor.
	 */
	private boolean permissionAnswered = false;
	/**
	 * Wakes requestPermission once the system answers the USB permission dialog; the reply is then
	 * read again from UsbManager instead of from the intent extras.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (NDMIntegratedBiometrics.ACTION_USB_PERMISSION.equals(action)) {
				synchronized (permissionIntent) {
					permissionAnswered = true;
					permissionIntent.notifyAll();
				}
			}
		}
	};

	private NDMIntegratedBiometrics() {
	}

	/**
	 * Only acts while a capture is running and pParam is the same pointer that captureFScanner
	 * stored. Setting the flag makes the capture loop cancel, and the synchronized block can only
	 * be entered once that loop releases captureEvent, so this call blocks until the capture has
	 * ended and then clears the flag for the next capture.
	 */
	private void cancel(NDMIntegratedBiometricsDevice device, Pointer pParam) {
		if (isCapturing && pParam != null && pParam.equals(device.pCaptureParam)) {
			device.cancelCapturing = true;
			synchronized (device.captureEvent) {
				device.cancelCapturing = false;
			}
		}
	}

	/**
	 * Turns an IBScanException type into the matching Java exception and passes it to the Pelnenor
	 * error state. Types not listed here leave the exception null.
	 */
	private static void check(IBScanException ex) {
		// getErrorMessage and this switch list different types, so some errors get only the
		// generic text: CHANNEL_IO_INVALID_HANDLE, for example, becomes an
		// IllegalArgumentException with the message "Unknown IBScanUltimate API error occured".
		String msg = getErrorMessage(ex.getType());
		Throwable exception = null;
		switch (ex.getType()) {
			case INVALID_PARAM_VALUE:
			case INVALID_ACCESS_POINTER:
			case CHANNEL_IO_INVALID_HANDLE:
			case CHANNEL_IO_WRONG_PIPE_INDEX:
				exception = new IllegalArgumentException(msg);
				break;
			case MEM_ALLOC:
				exception = new OutOfMemoryError(msg);
				break;
			case NOT_SUPPORTED:
			case DEVICE_NOT_SUPPORTED_FEATURE:
			case DEVICE_NEED_UPDATE_FIRMWARE:
				exception = new UnsupportedOperationException(msg);
				break;
			case FILE_OPEN:
			case FILE_READ:
			case RESOURCE_LOCKED:
			case CHANNEL_IO_CAMERA_WRONG:
			case CHANNEL_IO_COMMAND_FAILED:
			case CHANNEL_IO_FRAME_MISSING:
			case CHANNEL_IO_READ_FAILED:
			case CHANNEL_IO_WRITE_FAILED:
			case CHANNEL_IO_SLEEP_STATUS:
			case CHANNEL_IO_READ_TIMEOUT:
			case CHANNEL_IO_WRITE_TIMEOUT:
			case CHANNEL_IO_UNEXPECTED_FAILED:
			case DEVICE_IO:
				exception = new IOException(msg);
				break;
			case ALREADY_INITIALIZED:
			case DEVICE_NOT_INITIALIZED:
			case DEVICE_INVALID_STATE:
			case CAPTURE_INVALID_MODE:
			case CAPTURE_STILL_RUNNING:
			case CAPTURE_NOT_RUNNING:
				exception = new IllegalStateException(msg);
				break;
			case CAPTURE_TIMEOUT:
				exception = new TimeoutException(msg);
				break;
			case THREAD_CREATE:
			case COMMAND_FAILED:
			case DEVICE_NOT_FOUND:
			case DEVICE_NOT_MATCHED:
			case DEVICE_ACTIVE:
			case DEVICE_BUSY:
			case INVALID_LICENSE:
			case USB20_REQUIRED:
			case CAPTURE_ALGORITHM:
			case CAPTURE_COMMAND_FAILED:
			case CAPTURE_ROLLING:
			case CAPTURE_ROLLING_TIMEOUT:
			case CAPTURE_STOP:
			case BGET_IMAGE:
			case DEVICE_ENABLED_POWER_SAVE_MODE:
			case DEVICE_NOT_ACCESSIBLE:
			case EMPTY_IBSM_RESULT_IMAGE:
			case MISSING_RESOURCE:
			case NBIS_NFIQ_FAILED:
			case OUTDATED_FIRMWARE:
			case ROLLING_NOT_RUNNING:
				exception = new ExternalException(-90, 0, msg, ex);
				break;
			default:
				break;
		}
		// Runs even when no case matched, with a null exception.
		NResult.check(NError.setLast(exception));
	}

	/**
	 * Scans every running service (the limit is Integer.MAX_VALUE) and returns true as soon as one
	 * runs in the process named by the literal below.
	 */
	private boolean checkCredenceService(Context ctx) {
		ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo service : services) {
			if ("com.credenceid.service".equals(service.process)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True only for the ten single-finger positions, the only ones mapLEDs has bits for;
	 * multi-finger and unknown positions are skipped when LEDs are set.
	 */
	private static boolean existsLED(NFPosition position) {
		switch (position) {
			case RIGHT_THUMB:
			case RIGHT_INDEX_FINGER:
			case RIGHT_MIDDLE_FINGER:
			case RIGHT_RING_FINGER:
			case RIGHT_LITTLE_FINGER:
			case LEFT_THUMB:
			case LEFT_INDEX_FINGER:
			case LEFT_MIDDLE_FINGER:
			case LEFT_RING_FINGER:
			case LEFT_LITTLE_FINGER:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Ends every capture, successful or not, by detaching the listener and closing the SDK device.
	 * The finally block clears initialized and isCapturing even if close fails, so the next
	 * captureFScanner reopens the device through init and is not rejected as already capturing.
	 */
	private void finishCapture(NDMIntegratedBiometricsDevice device) {
		if (device == null) {
			throw new NullPointerException("device");
		}
		try {
			device.ibScanDevice.setScanDeviceListener(null);
			device.ibScanDevice.close();
			// Resets the per-capture result; captureFScanner has already copied the image into its
			// output array before this runs.
			device.status = NBiometricStatus.OBJECT_NOT_FOUND;
			device.image = null;
		} catch (IBScanException ex) {
			check(ex);
		} finally {
			device.initialized = false;
			isCapturing = false;
		}
	}

	private String getDeviceModelInternal(NDMIntegratedBiometricsDevice device) {
		return device.deviceDescription.getModel();
	}

	/**
	 * Turns an SDK error type into a readable message; any type not listed gets the generic
	 * default text.
	 */
	private static String getErrorMessage(IBScanException.Type result) {
		String msg;
		switch (result) {
			case INVALID_PARAM_VALUE:
				msg = "Invalid parameter value";
				break;
			case INVALID_ACCESS_POINTER:
				msg = "Invalid access pointer address";
				break;
			case CHANNEL_IO_WRONG_PIPE_INDEX:
				msg = "I/O handle state is invalid";
				break;
			case MEM_ALLOC:
				msg = "Insufficient memory";
				break;
			case NOT_SUPPORTED:
				msg = "Requested functionality isn't supported";
				break;
			case DEVICE_NOT_SUPPORTED_FEATURE:
				msg = "No hardware support for requested function";
				break;
			case DEVICE_NEED_UPDATE_FIRMWARE:
				msg = "Need to update firmware";
				break;
			case FILE_OPEN:
				msg = "File open failed";
				break;
			case FILE_READ:
				msg = "File read failed";
				break;
			case RESOURCE_LOCKED:
				msg = "Failure due to a locked resource";
				break;
			case CHANNEL_IO_COMMAND_FAILED:
				msg = "Command execution failed";
				break;
			case CHANNEL_IO_READ_FAILED:
				msg = "Input communication failed";
				break;
			case CHANNEL_IO_WRITE_FAILED:
				msg = "Output communication failed";
				break;
			case CHANNEL_IO_READ_TIMEOUT:
				msg = "Input command execution timed out, but device communication is alive";
				break;
			case CHANNEL_IO_WRITE_TIMEOUT:
				msg = "Output command execution timed out, but device communication is alive";
				break;
			case CHANNEL_IO_UNEXPECTED_FAILED:
				msg = "Unexpected communication failed";
				break;
			case DEVICE_IO:
				msg = "Device communication failed";
				break;
			case ALREADY_INITIALIZED:
				msg = "Already initialized";
				break;
			case DEVICE_NOT_INITIALIZED:
				msg = "Device needs to be initialized";
				break;
			case DEVICE_INVALID_STATE:
				msg = "Device state is invalid";
				break;
			case CAPTURE_INVALID_MODE:
				msg = "Capture mode is not valid or not supported";
				break;
			case CAPTURE_STILL_RUNNING:
				msg = "A capture is still running";
				break;
			case CAPTURE_NOT_RUNNING:
				msg = "A capture is not running";
				break;
			case CAPTURE_TIMEOUT:
				msg = "Timeout during capturing";
				break;
			case THREAD_CREATE:
				msg = "Thread creation failed";
				break;
			case COMMAND_FAILED:
				msg = "Generic command execution failed";
				break;
			case DEVICE_NOT_FOUND:
				msg = "No device is detected/active";
				break;
			case DEVICE_NOT_MATCHED:
				msg = "No matching device is detected";
				break;
			case DEVICE_ACTIVE:
				msg = "Initialization failed because in use by another thread/process";
				break;
			case DEVICE_BUSY:
				msg = "Another thread is currently using device functions";
				break;
			case INVALID_LICENSE:
				msg = "The license is invalid or does not match to the device";
				break;
			case USB20_REQUIRED:
				msg = "Device is connected to an USB full speed port but high speed is required";
				break;
			case CAPTURE_ALGORITHM:
				msg = "Generic algorithm processing failure";
				break;
			case CAPTURE_COMMAND_FAILED:
				msg = "Image acquisition failed";
				break;
			case CAPTURE_ROLLING:
				msg = "Image processing failure at rolled finger print processing";
				break;
			case CAPTURE_ROLLING_TIMEOUT:
				msg = "No roll start detected within a defined timeout period";
				break;
			case CAPTURE_STOP:
				msg = "Stop capture failed";
				break;
			case DEVICE_ENABLED_POWER_SAVE_MODE:
				msg = "Device is enabled the power save mode";
				break;
			case MISSING_RESOURCE:
				msg = "Failure due to a missing resource (e.g. DLL file)";
				break;
			default:
				msg = "Unknown IBScanUltimate API error occured";
				break;
		}
		return msg;
	}

	/**
	 * Opens the SDK device for this wrapper unless it is already open. Because finishCapture
	 * clears initialized, this runs again on every capture. The SDK open is asynchronous, so a
	 * temporary scan listener records the opened IBScanDevice and any error. The calling thread
	 * waits on lock until the callback arrives, and the listener is removed in finally whatever
	 * the outcome.
	 */
	private void init(final NDMIntegratedBiometricsDevice device) {
		if (device == null) {
			throw new NullPointerException("device");
		}
		if (!device.initialized) {
			try {
				final boolean[] openDone = new boolean[1];
				final IBScanException[] openError = new IBScanException[1];
				ibScanLib.setScanListener(new IBScanListener() {

					@Override
					public void scanDeviceCountChanged(int deviceCount) {
					}

					@Override
					public void scanDeviceInitProgress(int arg0, int arg1) {
					}

					@Override
					public void scanDeviceAttached(int deviceIndex) {
					}

					@Override
					public void scanDeviceDetached(int deviceIndex) {
					}

					@Override
					public void scanDeviceOpenComplete(int arg0, IBScanDevice scanDevice, IBScanException e) {
						// Stored before the monitor is taken; the waiter only proceeds after
						// openDone is set under lock, so it sees this value.
						device.ibScanDevice = scanDevice;
						synchronized (lock) {
							openError[0] = e;
							openDone[0] = true;
							lock.notifyAll();
						}
					}

					@Override
					public void scanDevicePermissionGranted(int arg0, boolean arg1) {
					}
				});

				// Permission must exist before opening; requestPermission may block this thread
				// until the user answers.
				if (!requestPermission(device)) {
					throw new IllegalStateException("Permissions were not granted");
				}
				// Opens the scanner at SDK index 0, not a device chosen from the device object.
				ibScanLib.openDeviceAsync(0);

				synchronized (lock) {
					try {
						// Loops on the flag so that a spurious wakeup, or a notify that came
						// before the wait, cannot end the wait early; an interrupt ends it and
						// execution goes on to the error check.
						while (!openDone[0]) {
							lock.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The SDK reports open failures through the callback, so it is rethrown here to
				// reach the same check path as synchronous errors.
				if (openError[0] != null) {
					throw openError[0];
				}

				device.initialized = true;

			} catch (IBScanException ex) {
				check(ex);
			} finally {
				ibScanLib.setScanListener(null);
			}
		}
	}

	/**
	 * Tells whether the caller runs on the main looper thread; requestPermission uses this to
	 * avoid blocking that thread.
	 */
	private static boolean isUIThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * Each of the ten finger positions has two bits, one for enabled and one otherwise; any other
	 * position leaves the mask unchanged. Bits are only ever added, so the caller must reset
	 * LEDsStatus before building a new mask.
	 */
	private static int mapLEDs(NFPosition finger, boolean enabled) {
		switch (finger) {
			case RIGHT_THUMB:
				if (enabled) {
					LEDsStatus |= 0x00080000;
				} else {
					LEDsStatus |= 0x00040000;
				}
				break;
			case RIGHT_INDEX_FINGER:
				if (enabled) {
					LEDsStatus |= 0x00002000;
				} else {
					LEDsStatus |= 0x00001000;
				}
				break;
			case RIGHT_MIDDLE_FINGER:
				if (enabled) {
					LEDsStatus |= 0x40000000;
				} else {
					LEDsStatus |= 0x00004000;
				}
				break;
			case RIGHT_RING_FINGER:
				if (enabled) {
					LEDsStatus |= 0x00000200;
				} else {
					LEDsStatus |= 0x00000100;
				}
				break;
			case RIGHT_LITTLE_FINGER:
				if (enabled) {
					LEDsStatus |= 0x00000800;
				} else {
					LEDsStatus |= 0x00000400;
				}
				break;
			case LEFT_THUMB:
				if (enabled) {
					LEDsStatus |= 0x00020000;
				} else {
					LEDsStatus |= 0x00010000;
				}
				break;
			case LEFT_INDEX_FINGER:
				if (enabled) {
					LEDsStatus |= 0x00800000;
				} else {
					LEDsStatus |= 0x00400000;
				}
				break;
			case LEFT_MIDDLE_FINGER:
				if (enabled) {
					LEDsStatus |= 0x00200000;
				} else {
					LEDsStatus |= 0x00100000;
				}
				break;
			case LEFT_RING_FINGER:
				if (enabled) {
					LEDsStatus |= 0x08000000;
				} else {
					LEDsStatus |= 0x04000000;
				}
				break;
			case LEFT_LITTLE_FINGER:
				if (enabled) {
					LEDsStatus |= 0x02000000;
				} else {
					LEDsStatus |= 0x01000000;
				}
				break;
			default:
				break;
		}

		return LEDsStatus;
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized NModule moduleOf() {
		if (instance == null) {
			instance = new NDMIntegratedBiometrics();
		}
		return instance.getModule();
	}

	/**
	 * Registers usbReceiver for the duration of the request and always unregisters it in finally.
	 * If permission is missing it asks UsbManager, then waits for the broadcast unless on the UI
	 * thread. The broadcast is delivered on the main thread, so waiting there would never end. In
	 * that case, and after an interrupt, the result is whatever hasPermission reports at that
	 * moment, which is usually false.
	 */
	private boolean requestPermission(NDMIntegratedBiometricsDevice device) {
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		NCore.getContext().registerReceiver(usbReceiver, filter);

		UsbManager usbMngr = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);
		try {
			if (!usbMngr.hasPermission(device.usbDevice)) {
				// Cleared before the request so that an answer left over from an earlier request
				// cannot end this wait.
				permissionAnswered = false;
				usbMngr.requestPermission(device.usbDevice, permissionIntent);

				if (!isUIThread()) {
					synchronized (permissionIntent) {
						try {
							while (!permissionAnswered)
								permissionIntent.wait();
						} catch (InterruptedException e) {
							Log.w(TAG, "Thread was interrupted while waiting for device permission.", e);
						}
					}
				}
			}
			return usbMngr.hasPermission(device.usbDevice);
		} finally {
			NCore.getContext().unregisterReceiver(usbReceiver);
		}
	}

	@Override
	public void cancelBiometricDevice(Pointer deviceHandle, Pointer pParam) {
		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(deviceHandle, NDMIntegratedBiometricsDevice.class);
		cancel(device, pParam);
	}

	@Override
	public NBiometricStatus captureFScanner(final Pointer deviceHandle,
		final NObject captureInfo,
		NFImpressionType capturingImpression,
		NFPosition capturingPosition,
		NFPosition[] supportedPositions,
		boolean automatic,
		int capturingTimeout,
		NFAttributes[] attributes,
		NImage[] image,
		int numOfImages,
		final NDMInterfaceV1.FScannerPreview callbackFunction,
		final Pointer pParam) {
		// Runs a whole capture on the calling thread and returns its final status; image[0]
		// receives the image only when that status is OK, and null otherwise.
		final NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(deviceHandle, NDMIntegratedBiometricsDevice.class);
		NBiometricStatus status;

		if (!automatic) {
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");
		}

		// Checked before the device monitor is taken, so a second concurrent capture fails at once
		// instead of waiting.
		if (isCapturing) {
			throw new IllegalStateException("Scanner is already capturing");
		}

		// Held for the whole capture so that cancel and free block until the capture ends.
		synchronized (device.captureEvent) {
			try {
				isCapturing = true;
				device.pCaptureParam = pParam;

				init(device);

				captureInfo.setProperty("Fingers.CheckDetectObjectsCleared", true);
				// The number of finger parts picks the SDK image type and the finger count the
				// quality check expects. For example, if getAvailableParts returns two positions,
				// fpToScan becomes 2 and FLAT_TWO_FINGERS is used. Only a single finger can be
				// rolled, and counts of zero or above four throw.
				int capturePositionsCount = capturingPosition.getAvailableParts(supportedPositions).length;

				final ImageType imageType;
				if (capturePositionsCount == 1) {
					device.fpToScan = 1;
					imageType = capturingImpression.isRolled()
							? ImageType.ROLL_SINGLE_FINGER
							: ImageType.FLAT_SINGLE_FINGER;
				} else if (capturePositionsCount == 2) {
					device.fpToScan = 2;
					imageType = ImageType.FLAT_TWO_FINGERS;
				} else if (capturePositionsCount == 3) {
					device.fpToScan = 3;
					imageType = ImageType.FLAT_THREE_FINGERS;
				} else if (capturePositionsCount == 4) {
					device.fpToScan = 4;
					imageType = ImageType.FLAT_FOUR_FINGERS;
				} else {
					throw new UnsupportedOperationException();
				}

				device.ibScanDevice.setProperty(IBScanDevice.PropertyId.ENABLE_POWER_SAVE_MODE, "TRUE");

				// The SDK calls these methods while the loop below polls device.status. Once the
				// final image sets OK, the finger-quality and finger-count handlers no longer
				// overwrite it, so a late callback cannot undo a finished capture.
				IBScanDeviceListener ibScanDeviceListener = new IBScanDeviceListener() {
					@Override
					public void deviceImageResultAvailable(IBScanDevice deviceInterface, ImageData imageData,
							ImageType imageType, ImageData[] splitImageArray) {
						// The pixel buffer is read as 8-bit grayscale with a row stride equal to
						// the width, so any other SDK format is rejected.
						if (imageData.format != ImageFormat.GRAY) {
							throw new IllegalArgumentException("Only grayscale image format is supported");
						}

						NImage img = NImage.fromData(NPixelFormat.GRAYSCALE_8U, imageData.width, imageData.height, 0, imageData.width, ByteBuffer.wrap(imageData.buffer));
						img.setHorzResolution((float) imageData.resolutionX);
						img.setVertResolution((float) imageData.resolutionY);
						// Both result and preview images are flipped the same way before use, so
						// either can become the final image.
						img.flipVertically();
						device.image = img;
						device.status = NBiometricStatus.OK;
					}

					@Override
					public void deviceImageResultExtendedAvailable(IBScanDevice deviceInterface, IBScanException error,
							ImageData imageData, ImageType imageType, int detectedFingerCount,
							ImageData[] splitImageArray, SegmentPosition[] segmentPosition) {
					}

					@Override
					public void deviceImagePreviewAvailable(IBScanDevice deviceInterface, ImageData imageData) {
						if (imageData.format != ImageFormat.GRAY) {
							throw new IllegalArgumentException("Only grayscale image format is supported");
						}

						NImage img = NImage.fromData(NPixelFormat.GRAYSCALE_8U, imageData.width, imageData.height, 0, imageData.width, ByteBuffer.wrap(imageData.buffer));
						img.setHorzResolution((float) imageData.resolutionX);
						img.setVertResolution((float) imageData.resolutionY);
						img.flipVertically();

						// The framework callback sees the status from before this frame and
						// returns the new one; that value replaces device.status even when it is
						// OK.
						NBiometricStatus previewStatus = callbackFunction.preview(device, captureInfo, img, device.status, pParam);

						// A preview image is kept only as a fallback when no image is stored yet
						// and the callback accepts it with OK; that OK also ends the capture loop.
						if (device.image == null && previewStatus == NBiometricStatus.OK) {
							device.image = img;
						}
						device.status = previewStatus;
					}

					@Override
					public void deviceFingerQualityChanged(IBScanDevice deviceInterface, FingerQualityState[] arrayOfFingerQua) {
						// Counts fingers the SDK reports as present and how many of them are POOR
						// or FAIR. For example, with four states of which one is
						// FINGER_NOT_PRESENT and fpToScan is 2, three are present and the status
						// becomes TOO_MANY_OBJECTS; with exactly two present and one FAIR it
						// becomes BAD_OBJECT.
						NBiometricStatus fqStatus = NBiometricStatus.OBJECT_NOT_FOUND;

						int totalFingers = arrayOfFingerQua.length;
						int fingersNotPresent = 0;
						int fingersbad = 0;
						for (FingerQualityState state : arrayOfFingerQua) {
							switch (state) {
								case FINGER_NOT_PRESENT:
									fingersNotPresent = fingersNotPresent + 1;
									break;
								case POOR:
								case FAIR:
									fingersbad = fingersbad + 1;
									break;
							}
						}

						int fingersPresent = totalFingers - fingersNotPresent;
						if (fingersPresent > device.fpToScan) {
							fqStatus = NBiometricStatus.TOO_MANY_OBJECTS;
						} else if (fingersPresent < device.fpToScan) {
							fqStatus = NBiometricStatus.TOO_FEW_OBJECTS;
						} else {
							fqStatus = (fingersbad > 0) ? NBiometricStatus.BAD_OBJECT : NBiometricStatus.NONE;
						}

						if (device.status != NBiometricStatus.OK) {
							device.status = fqStatus;
						}
					}

					@Override
					public void deviceFingerCountChanged(IBScanDevice deviceInterface, FingerCountState arrayOfFingerCnt) {
						// States not listed below leave the status as OBJECT_NOT_FOUND.
						NBiometricStatus fcStatus = NBiometricStatus.OBJECT_NOT_FOUND;
						if (arrayOfFingerCnt.compareTo(IBScanDevice.FingerCountState.FINGER_COUNT_OK) == 0) {
							fcStatus = NBiometricStatus.NONE;
						} else if (arrayOfFingerCnt.compareTo(IBScanDevice.FingerCountState.NON_FINGER) == 0) {
							fcStatus = NBiometricStatus.OBJECT_NOT_FOUND;
						} else if (arrayOfFingerCnt.compareTo(IBScanDevice.FingerCountState.TOO_FEW_FINGERS) == 0) {
							fcStatus = NBiometricStatus.TOO_FEW_OBJECTS;
						} else if (arrayOfFingerCnt.compareTo(IBScanDevice.FingerCountState.TOO_MANY_FINGERS) == 0) {
							fcStatus = NBiometricStatus.TOO_MANY_OBJECTS;
						}

						if (device.status != NBiometricStatus.OK) {
							device.status = fcStatus;
						}
					}

					@Override
					public void deviceCommunicationBroken(IBScanDevice deviceInterface) {
					}

					@Override
					public void deviceAcquisitionBegun(IBScanDevice deviceInterface, ImageType imageType) {
					}

					@Override
					public void deviceAcquisitionCompleted(IBScanDevice deviceInterface, ImageType imageType) {
					}

					@Override
					public void devicePlatenStateChanged(IBScanDevice deviceInterface, PlatenState platenState) {
					}

					@Override
					public void devicePressedKeyButtons(IBScanDevice deviceInterface, int keybtn) {
					}

					@Override
					public void deviceWarningReceived(IBScanDevice deviceInterface, IBScanException warning) {
					}
				};
				device.ibScanDevice.setScanDeviceListener(ibScanDeviceListener);

				// Starting from a non-OK status lets the first pass of the loop begin a capture.
				device.status = NBiometricStatus.OBJECT_NOT_FOUND;
				// Polls every 50 ms until device.status is final. Each pass either cancels or
				// makes sure a capture is running and updates the LEDs. It then ends if a callback
				// or the cancel path has set a final status.
				do {
					if (device.cancelCapturing) {
						// cancelCaptureImage is issued only on the first cancelled pass; CANCELED,
						// read through isFinal, is expected to end the loop right after.
						if (device.status != NBiometricStatus.CANCELED) {
							device.ibScanDevice.cancelCaptureImage();
						}
						device.status = NBiometricStatus.CANCELED;
					} else {
						// Restarts the capture whenever the SDK has none running and no final
						// image has arrived yet, so an acquisition that ends without a result is
						// retried.
						if (!device.ibScanDevice.isCaptureActive() && device.status != NBiometricStatus.OK) {
							// capture options bit mask
							device.ibScanDevice.beginCaptureImage(imageType, IBScanDevice.ImageResolution.RESOLUTION_500, 3);
						}

						int pid = getBiometricDeviceProductId(deviceHandle);
						// 0x1300 equals PID_KOJAK (4864), so only that model gets LED updates. A
						// rolled impression sends a fixed mask instead of one built per finger.
						if (pid == 0x1300) {
							if (!capturingImpression.isRolled()) {
								// The mask is rebuilt on every pass, so LEDs follow both the
								// current attribute statuses and whether the capture status has
								// become final.
								LEDsStatus = 0;
								for (int i = 0; i < attributes.length; i++) {
									NFAttributes fingerAttributes = attributes[i];

									NFPosition fingerPosition = fingerAttributes.getPosition();
									NBiometricStatus fingerCaptureStatus = fingerAttributes.getStatus();
									if (!(existsLED(fingerPosition) && fingerCaptureStatus != NBiometricStatus.OBJECT_MISSING)) {
										continue;
									}
									if (device.status.isFinal()) {
										LEDsStatus |= mapLEDs(fingerPosition, false);
									} else {
										LEDsStatus |= mapLEDs(fingerPosition, true);
									}
								}

								device.ibScanDevice.setLEDs(LEDsStatus);
							} else {
								device.ibScanDevice.setLEDs(0x10);
							}
						}
					}
					if (device.status.isFinal()) {
						break;
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException ignored) {
					}
				} while (true);
			} catch (IBScanException ex) {
				check(ex);
			} finally {
				// Runs after both normal and failed captures. A non-OK status drops any stored
				// image, and an OK image's handle is passed to NObject.ref before it is handed out
				// through image[0]. finishCapture then clears device.image and closes the device.
				status = device.status;
				if (status != NBiometricStatus.OK) {
					device.image = null;
				} else {
					NObject.ref(device.image.getHandle());
				}
				image[0] = device.image;
				finishCapture(device);
			}
		}

		return status;
	}

	@Override
	protected void free(NDMDevice value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		NDMIntegratedBiometricsDevice device = (NDMIntegratedBiometricsDevice) value;
		cancel(device, device.pCaptureParam);
	}

	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer deviceHandle) {
		return EnumSet.of(NBiometricType.FINGER);
	}

	@Override
	public int getBiometricDeviceProductId(Pointer deviceHandle) {
		// Reads the USB product id stored when the wrapper was built; captureFScanner uses it to
		// choose LED handling.
		return ((NDMIntegratedBiometricsDevice) NDMDevice.fromHandle(deviceHandle, NDMIntegratedBiometricsDevice.class)).productId;
	}

	@Override
	public int getBiometricDeviceVendorId(Pointer deviceHandle) {
		return ((NDMIntegratedBiometricsDevice) NDMDevice.fromHandle(deviceHandle, NDMIntegratedBiometricsDevice.class)).vendorId;
	}

	@Override
	protected int getComponentVersionMajor() {
		return COMPONENT_VERSION_MAJOR;
	}

	@Override
	protected int getComponentVersionMinor() {
		return COMPONENT_VERSION_MINOR;
	}

	@Override
	public String getDeviceDisplayName(Pointer deviceHandle) {
		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(deviceHandle, NDMIntegratedBiometricsDevice.class);
		// Joins make and model, for example "Integrated Biometrics Watson Mini".
		return String.format("%s %s", NDM_INTEGRATED_BIOMETRICS_MAKE, getDeviceModelInternal(device));
	}

	@Override
	public String getDeviceId(Pointer deviceHandle) {
		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(deviceHandle, NDMIntegratedBiometricsDevice.class);
		// Adds the USB device id so that two scanners of the same model get different ids, for
		// example "Integrated Biometrics Kojak #1002".
		return String.format("%s %s #%d", NDM_INTEGRATED_BIOMETRICS_MAKE, getDeviceModelInternal(device), device.deviceId);
	}

	@Override
	public String getDeviceMake(Pointer deviceHandle) {
		return NDM_INTEGRATED_BIOMETRICS_MAKE;
	}

	@Override
	public String getDeviceModel(Pointer deviceHandle) {
		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(deviceHandle, NDMIntegratedBiometricsDevice.class);
		return getDeviceModelInternal(device);
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer deviceHandle) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	public NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer deviceHandle) {
		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(deviceHandle, NDMIntegratedBiometricsDevice.class);
		// Capabilities come from the product-id table in IBScanDeviceDescription, not from
		// querying the scanner.
		return device.deviceDescription.getSupportedImpressionTypes();
	}

	@Override
	public NFPosition[] getFScannerSupportedPositions(Pointer deviceHandle) {
		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(deviceHandle, NDMIntegratedBiometricsDevice.class);
		return device.deviceDescription.getSupportedPositions();
	}

	@Override
	protected String getModuleCopyrightYears() {
		return MODULE_COPYRIGHT_YEARS;
	}

	@Override
	protected String getModuleName() {
		return MODULE_NAME;
	}

	@Override
	protected int getModuleVersionBuild() {
		return MODULE_VERSION_BUILD;
	}

	@Override
	protected int getModuleVersionRevision() {
		return MODULE_VERSION_REVISION;
	}

	@Override
	protected String getPluginComponentCategory() {
		return PLUGIN_COMPONENT_CATEGORY;
	}

	@Override
	protected String getPluginName() {
		return PLUGIN_NAME;
	}

	@Override
	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	protected void plugInternal(String parameters) {
		if (NCore.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}
		if (Build.VERSION.SDK_INT < 19) {
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API " + Build.VERSION_CODES.KITKAT);
		}

		permissionIntent = PendingIntent.getBroadcast(NCore.getContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
		mCredenceDevice = checkCredenceService(NCore.getContext());

		if (!mCredenceDevice) {
			ibScanLib = IBScan.getInstance(NCore.getContext());

			updateDeviceList();
		}
	}

	@Override
	protected void unplugInternal() {
		// Does nothing when the SDK was never obtained, which is the case when mCredenceDevice was
		// set at plug time.
		if (ibScanLib != null) {
			permissionIntent = null;
			ibScanLib.setContext(null);
			ibScanLib.setScanListener(null);
			ibScanLib = null;
		}
	}

	@Override
	public List<NDMDevice> updateDeviceListInternal() {
		List<NDMDevice> deviceList = new ArrayList<>();
		if (isCapturing || mCredenceDevice) {
			deviceList = getDevices();
		} else {
			UsbManager mngr = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);
			Collection<UsbDevice> deviceMap = mngr.getDeviceList().values();

			for (UsbDevice device : deviceMap) {
				if (IBScan.isScanDevice(device)) {
					boolean found = false;

					for (NDMDevice dev : getDevices()) {
						if (dev instanceof NDMIntegratedBiometricsDevice && ((NDMIntegratedBiometricsDevice) dev).deviceId == device.getDeviceId()) {
							found = true;
							deviceList.add(dev);
							break;
						}
					}

					if (!found) {
						deviceList.add(new NDMIntegratedBiometricsDevice(device));
					}
				}
			}
		}
		return deviceList;
	}

	/**
	 * Table from USB product id to model name and supported impression types and positions; the
	 * device wrapper looks it up once at construction.
	 */
	private enum IBScanDeviceDescription implements NEnum {

		UNKNOWN(PID_UNKNOWN, "Unknown"),
		CURVE(PID_CURVE, "Curve"),
		WATSON(PID_WATSON, "Watson"),
		WATSON_REV1(PID_WATSON_REV1, "Watson"),
		SHERLOCK(PID_SHERLOCK, "Sherlock"),
		WATSON_MINI(PID_WATSON_MINI, "Watson Mini"),
		COLUMBO(PID_COLUMBO, "Columbo"),
		HOLMES(PID_HOLMES, "Holmes"),
		KOJAK(PID_KOJAK, "Kojak");
		/**
		 * Keyed by getValue, which is the product id.
		 */
		private static final Map<Integer, IBScanDeviceDescription> lookup = NTypes.getEnumMap(IBScanDeviceDescription.class);
		private int productId;
		private String model;

		IBScanDeviceDescription(int productId, String model) {
			this.productId = productId;
			this.model = model;
		}

		/**
		 * Any failed lookup, such as an unknown product id, gives UNKNOWN instead of an exception,
		 * so an unrecognized scanner still gets a model name and plain-only capture.
		 */
		public static IBScanDeviceDescription get(int type) {
			try {
				return NTypes.getEnum(type, lookup);
			} catch (Exception e) {
				return UNKNOWN;
			}
		}

		/**
		 * Only the Watson family, Sherlock and Kojak models offer rolled capture; every other id,
		 * UNKNOWN included, is plain only.
		 */
		private NFImpressionType[] getSupportedImpressionTypes() {
			switch (productId) {
				case PID_WATSON:
				case PID_WATSON_REV1:
				case PID_SHERLOCK:
				case PID_WATSON_MINI:
					return new NFImpressionType[] { NFImpressionType.LIVE_SCAN_PLAIN, NFImpressionType.LIVE_SCAN_ROLLED };
				case PID_CURVE:
					return new NFImpressionType[] { NFImpressionType.LIVE_SCAN_PLAIN };
				case PID_COLUMBO:
				case PID_HOLMES:
					return new NFImpressionType[] { NFImpressionType.LIVE_SCAN_PLAIN };
				case PID_KOJAK:
					return new NFImpressionType[] { NFImpressionType.LIVE_SCAN_PLAIN, NFImpressionType.LIVE_SCAN_ROLLED };
				default:
					return new NFImpressionType[] { NFImpressionType.LIVE_SCAN_PLAIN };
			}
		}

		/**
		 * The returned positions feed getAvailableParts in captureFScanner, so they bound how many
		 * fingers a capture can request on each model.
		 */
		private NFPosition[] getSupportedPositions() {
			switch (productId) {
				case PID_WATSON:
				case PID_WATSON_REV1:
				case PID_SHERLOCK:
				case PID_WATSON_MINI:
					return new NFPosition[] { NFPosition.UNKNOWN, NFPosition.UNKNOWN_TWO_FINGERS };
				case PID_CURVE:
					return new NFPosition[] { NFPosition.UNKNOWN };
				case PID_COLUMBO:
				case PID_HOLMES:
					return new NFPosition[] { NFPosition.UNKNOWN };
				case PID_KOJAK:
					return new NFPosition[] { NFPosition.UNKNOWN,
					NFPosition.UNKNOWN_TWO_FINGERS,
					NFPosition.PLAIN_THUMBS,
					NFPosition.RIGHT_INDEX_MIDDLE_FINGERS,
					NFPosition.RIGHT_MIDDLE_RING_FINGERS,
					NFPosition.RIGHT_RING_LITTLE_FINGERS,
					NFPosition.LEFT_INDEX_MIDDLE_FINGERS,
					NFPosition.LEFT_MIDDLE_RING_FINGERS,
					NFPosition.LEFT_RING_LITTLE_FINGERS,
					NFPosition.RIGHT_INDEX_LEFT_INDEX_FINGERS,
					NFPosition.UNKNOWN_THREE_FINGERS,
					NFPosition.UNKNOWN_FOUR_FINGERS,
					NFPosition.RIGHT_INDEX_MIDDLE_RING_FINGERS,
					NFPosition.RIGHT_MIDDLE_RING_LITTLE_FINGERS,
					NFPosition.LEFT_INDEX_MIDDLE_RING_FINGERS,
					NFPosition.LEFT_MIDDLE_RING_LITTLE_FINGERS,
					NFPosition.RIGHT_THUMB,
					NFPosition.RIGHT_INDEX_FINGER,
					NFPosition.RIGHT_MIDDLE_FINGER,
					NFPosition.RIGHT_RING_FINGER,
					NFPosition.RIGHT_LITTLE_FINGER,
					NFPosition.LEFT_THUMB,
					NFPosition.LEFT_INDEX_FINGER,
					NFPosition.LEFT_MIDDLE_FINGER,
					NFPosition.LEFT_RING_FINGER,
					NFPosition.LEFT_LITTLE_FINGER,
					NFPosition.PLAIN_LEFT_FOUR_FINGERS,
					NFPosition.PLAIN_RIGHT_FOUR_FINGERS};
				default:
					return new NFPosition[] { NFPosition.UNKNOWN };
			}
		}

		public String getModel() {
			return model;
		}

		@Override
		public int getValue() {
			return productId;
		}
	}

	/**
	 * Per-scanner state shared by the framework handle, the capture loop, the SDK listener
	 * callbacks and cancel; it lives across captures while the SDK device inside is reopened each
	 * time.
	 */
	private final class NDMIntegratedBiometricsDevice extends NDMDevice {

		private int deviceId;
		private int vendorId;
		private int productId;
		private IBScanDeviceDescription deviceDescription;
		private UsbDevice usbDevice;
		/**
		 * The parameter of the capture in progress; cancel compares pointers against it to decide
		 * whether a cancel request applies.
		 */
		private Pointer pCaptureParam;
		/**
		 * Written by the SDK listener callbacks while the capture loop polls it, hence volatile;
		 * OK marks a final image that later quality and count callbacks leave in place.
		 */
		private volatile NBiometricStatus status = NBiometricStatus.NONE;
		private volatile boolean cancelCapturing;
		private NImage image = null;
		/**
		 * Filled in by the open callback in init and closed by finishCapture.
		 */
		private volatile IBScanDevice ibScanDevice;
		private boolean initialized;
		/**
		 * Number of fingers the current capture expects, set in captureFScanner from the part
		 * count and compared by the finger-quality handler.
		 */
		private int fpToScan;
		/**
		 * Per-device monitor held by captureFScanner for a whole capture; cancel synchronizes on
		 * it to wait for that capture to end.
		 */
		private Object captureEvent;

		NDMIntegratedBiometricsDevice(UsbDevice device) {
			usbDevice = device;
			deviceId = device.getDeviceId();
			vendorId = device.getVendorId();
			productId = device.getProductId();
			// Resolved once from the product id, so an unlisted id becomes UNKNOWN for the
			// wrapper's whole lifetime.
			deviceDescription = IBScanDeviceDescription.get(productId);
			captureEvent = new Object();
		}
	}
}
