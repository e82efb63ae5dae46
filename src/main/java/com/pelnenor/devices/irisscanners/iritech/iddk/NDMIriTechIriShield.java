/*
 * Exposes a USB iris scanner to the device-management framework as a lazily created singleton
 * module. plugInternal prepares the permission broadcast and the camera controller, then
 * updateDeviceListInternal turns scanned device ids into inner device objects that are reused
 * across rescans. captureIrisScanner holds the device's captureEvent monitor while it gets USB
 * permission, opens the device, starts camera and capture, loops over preview frames until the
 * status is final, then grabs the final images and tears down whatever it started in reverse
 * order. Nonzero controller codes become exceptions through setError and check, and the shared
 * isCapturing flag both blocks a second capture and freezes the device list while one runs.
 */
package com.pelnenor.devices.irisscanners.iritech.iddk;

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

import com.sollano.capture.IntHolder;
import com.sollano.capture.CameraController;
import com.sollano.capture.CaptureMode;
import com.sollano.capture.CaptureOperationMode;
import com.sollano.capture.CaptureStatus;
import com.sollano.capture.EyeSubtype;
import com.sollano.capture.ImageFrame;
import com.sollano.capture.ImageFormat;
import com.sollano.capture.ImageKind;
import com.sollano.capture.DeviceSettings;
import com.sollano.capture.QualityMode;
import com.sollano.capture.CommandResult;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NEAttributes;
import com.pelnenor.biometrics.NEPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.io.NBuffer;
import com.pelnenor.lang.ExternalException;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public final class NDMIriTechIriShield extends NDMModuleV1Impl {
	/**
	 * Fixed settings passed through unchanged to the controller: the first three go to
	 * startCapture and the last two to captureFrame in captureIrisScanner.
	 */
	private static final CaptureMode CAPTURE_MODE = new CaptureMode(2);
	private static final QualityMode QUALITY_MODE = new QualityMode(1);
	private static final CaptureOperationMode CAPTURE_OPERATION_MODE = new CaptureOperationMode(1);
	private static final ImageKind IMAGE_KIND = new ImageKind(1);
	private static final ImageFormat IMAGE_FORMAT = new ImageFormat(2);

	private static final String TAG = NDMIriTechIriShield.class.getSimpleName();
	private static final String MODULE_NAME = "NdmIriTechIriShield";
	private static final String MODULE_COPYRIGHT_YEARS = "2013-2018";
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;
	private static final int COMPONENT_VERSION_MAJOR = 10;
	private static final int COMPONENT_VERSION_MINOR = 0;
	private static final String PLUGIN_NAME = "IriTech IriShield";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Iris Scanner";

	private static final String NDM_IRI_TECH_MAKE = "IriTech";
	/**
	 * Frame count given to startCapture on every capture.
	 */
	private static final int REQUIRED_NUMBER_OF_FRAMES = 3;
	/**
	 * The action name is built from the class name, e.g.
	 * "com.pelnenor.devices.irisscanners.iritech.iddk.NDMIriTechIriShield.USB_PERMISSION", so only
	 * this module's permission broadcasts match the filter.
	 */
	private static final String ACTION_USB_PERMISSION = NDMIriTechIriShield.class.getName() + ".USB_PERMISSION";

	/**
	 * Per-scanner state kept in the framework's device list; one instance exists per scanned id,
	 * and updateDeviceListInternal keeps the same instance while that id keeps appearing, so its
	 * handle and fields survive rescans.
	 */
	private final class NDMIriTechIriShieldDevice extends NDMDevice {

		private final String deviceId;
		private final IntHolder deviceHandle;
		private final NEPosition[] supportedPositions;
		/**
		 * Volatile because cancel sets it from another thread while the capture loop polls it on
		 * each pass.
		 */
		private volatile boolean cancelCapturing;
		/**
		 * Cancellation handle of the running capture; cancel only acts when the pointer it is
		 * given equals this one.
		 */
		private Pointer pCaptureParam;
		/**
		 * Monitor held for the whole of captureIrisScanner, so cancel's synchronized block on it
		 * waits until the capture has fully finished and cleaned up.
		 */
		private Object captureEvent;

		NDMIriTechIriShieldDevice(String deviceId) {
			this.deviceId = deviceId;

			deviceHandle = new IntHolder();
			DeviceSettings deviceSettings = new DeviceSettings();
			// The result code of this query is not checked; only the returned setting value is
			// used below.
			iddkApi.getPreviewMode(deviceHandle, deviceSettings);
			// A setting value of 1 yields LEFT, RIGHT and BOTH; any other value yields only
			// UNKNOWN.
			supportedPositions = deviceSettings.getValue() == 1 ? new NEPosition[]  { NEPosition.LEFT, NEPosition.RIGHT, NEPosition.BOTH } : new NEPosition[] { NEPosition.UNKNOWN };
			captureEvent = new Object();
		}
	}

	private static NDMIriTechIriShield instance;
	/**
	 * Module-wide, not per device: while true, captureIrisScanner rejects any new capture and
	 * updateDeviceListInternal returns the current list unchanged.
	 */
	private volatile boolean isCapturing = false;
	private CameraController iddkApi = null;
	private PendingIntent permissionIntent = null;
	/**
	 * Guarded by the permissionIntent monitor; the receiver sets it and requestPermission waits
	 * for it.
	 */
	private boolean permissionAnswered = false;

	/**
	 * Synchronized so concurrent first calls create exactly one instance.
	 */
	public static synchronized NModule moduleOf() {
		if (instance == null) {
			instance = new NDMIriTechIriShield();
		}
		return instance.getModule();
	}

	private NDMIriTechIriShield() {

	}

	/**
	 * Registered only for the span of requestPermission; it only records that an answer arrived,
	 * and the grant itself is re-read from UsbManager afterwards.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {

				// Locks the same PendingIntent object that requestPermission waits on, which
				// notifyAll requires.
				synchronized (permissionIntent) {
					permissionAnswered = true;
					permissionIntent.notifyAll();
				}
			}
		}
	};

	/**
	 * A receiver registered without a handler has onReceive run on the main thread, so waiting
	 * there would block the very callback that ends the wait.
	 */
	private static boolean isUIThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * Matches the first device by fixed vendor and product ids; two product ids are accepted.
	 */
	private static boolean isDeviceSupported(UsbDevice device) {

		return device.getVendorId() == 8035 && (device.getProductId() == 61441 || device.getProductId() == 61445);
	}

	/**
	 * Picks the first attached supported device, asks for permission if missing, waits for the
	 * answer when off the main thread, and returns the current grant; throws IllegalStateException
	 * when no supported device is attached.
	 */
	private boolean requestPermission() {

		boolean hasPermission = false;

		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		NCore.getContext().registerReceiver(usbReceiver, filter);
		UsbManager manager = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);

		try {

			UsbDevice device = null;
			Map<String, UsbDevice> devices = manager.getDeviceList();
			for (UsbDevice temp : devices.values()) {
				if (isDeviceSupported(temp)) {
					device = temp;
					break;
				}
			}

			if (device != null) {

				hasPermission = manager.hasPermission(device);
				if (!hasPermission) {
					// Reset before each request so an answer left over from an earlier request
					// cannot end this wait early.
					permissionAnswered = false;
					manager.requestPermission(device, permissionIntent);

					// On the main thread no wait happens, so the re-check below returns the grant
					// as it stands at that moment.
					if (!isUIThread()) {
						synchronized (permissionIntent) {
							try {
								// The loop guards against spurious wakeups; only the receiver
								// setting the flag ends it.
								while (!permissionAnswered)
									permissionIntent.wait();
							} catch (InterruptedException e) {
								Log.w(TAG, "Thread was interrupted while waiting for device permission.", e);
							}
						}
					}

					// Re-read because the broadcast only signals that the user answered, not what
					// the answer was.
					hasPermission = manager.hasPermission(device);

				}
			} else {
				throw new IllegalStateException("No supported devices found.");
			}
		} finally {
			// In finally so the receiver is also removed when no device is found and the exception
			// propagates.
			NCore.getContext().unregisterReceiver(usbReceiver);
		}

		return hasPermission;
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
	protected String getModuleCopyrightYears() {
		return MODULE_COPYRIGHT_YEARS;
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
	protected String getModuleName() {
		return MODULE_NAME;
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
	protected void plugInternal(String namespace) {

		// Both preconditions are checked before any field is set, so a failed plug leaves the
		// module unchanged.
		if (NCore.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		} else if (android.os.Build.VERSION.SDK_INT < 19) {
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API 19");
		}

		// Must be created before any capture, because requestPermission uses this object both as
		// the request intent and as the lock it waits on.
		permissionIntent = PendingIntent.getBroadcast(NCore.getContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);

		// Assigned before updateDeviceList, since the device scan calls into this controller.
		iddkApi = CameraController.getInstance(NCore.getContext());

		updateDeviceList();
	}

	@Override
	protected void unplugInternal() {
		// After unplugging, plugInternal must run again before captures or list updates, which
		// both use these fields.
		permissionIntent = null;
		iddkApi = null;
	}

	@Override
	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		return EnumSet.of(NDeviceType.IRIS_SCANNER);
	}

	/**
	 * Maps each known controller result code to a fixed sentence; any unlisted code falls to a
	 * generic message.
	 */
	private static String getErrorMessage(CommandResult result) {

		String message;
		switch (result.getCode()) {
			case 255:
				message = "Unexpected error.";
				break;
			case 4351:
				message = "The device encounters an unexpected exception.";
				break;
			case 1:
				message = "The function failed.";
				break;
			case 2:
				message = "No device can be found.";
				break;
			case 3:
				message = "The device cannot be opened or cannot be configured after successfully opened.";
				break;
			case 4:
				message = "Device is not open.";
				break;
			case 5:
				message = "Device has already been open.";
				break;
			case 6:
				message = "Device cannot be accessed. Maybe it is occupied by another process.";
				break;
			case 7:
				message = "A device cannot be opened since the specified number of open devices exceeds the maximum allowed limit.";
				break;
			case 8:
				message = "The device cannot be accessed or it fails to perform an IO operation.";
				break;
			case 9:
				message = "An IO takes longer than a pre-defined timeout value.";
				break;
			case 10:
				message = "The IO data received from device is invalid or different from the expected data. Maybe there is some data corruption or unsynchronization between the device and the host system.";
				break;
			case 11:
				message = "A specific image format is not supported.";
				break;
			case 12:
				message = "The library cannot allocate memory.";
				break;
			case 13:
				message = "A memory area is invalid or corrupted.";
				break;
			case 14:
				message = "Invalid deviceHandle value.";
				break;
			case 15:
				message = "Invalid parameters.";
				break;
			case 16:
				message = "The device fails to be authenticated.";
				break;
			case 17:
				message = "The minimum required buffer needed for a specific function is not available.";
				break;
			case 18:
				message = "There is an incompatible version.";
				break;
			case 19:
				message = "The thread fails to be created.";
				break;
			case 20:
				message = "The specific command is unsupported.";
				break;
			case 21:
				message = "The image is corrupted.";
				break;
			case 22:
				message = "The eye subtype is not correct.";
				break;
			case 23:
				message = "Unrecognized device.";
				break;
			case 4097:
				message = "The device is out of memory.";
				break;
			case 4098:
				message = "The device does not have enough memory for the requested function.";
				break;
			case 4099:
				message = "The minimum required buffer needed for the requested function is not available.";
				break;
			case 4100:
				message = "The license is invalid.";
				break;
			case 4101:
				message = "The device cannot access its peripheral.";
				break;
			case 4102:
				message = "The device cannot find a specific library module.";
				break;
			case 4103:
				message = "The device cannot find a specific process.";
				break;
			case 4104:
				message = "Invalid data format.";
				break;
			case 4105:
				message = "The function is disabled by an administrator.";
				break;
			case 4106:
				message = "The device is locked by an administrator. All functions except capture-related ones are enabled.";
				break;
			case 4107:
				message = "The device cannot perform the requested function because it is busy with capturing process. Some functions are allowed only when there is no capturing process going on.";
				break;
			case 8193:
				message = "A specific cryptography function fails to be performed.";
				break;
			case 8194:
				message = "The security module fails to be initialized.";
				break;
			case 8195:
				message = "Cryptography password does not match.";
				break;
			case 8196:
				message = "Bad cryptography data length.";
				break;
			case 8197:
				message = "Bad cryptography data.";
				break;
			case 8198:
				message = "Bad cryptography algorithm.";
				break;
			case 8199:
				message = "Bad cryptography key.";
				break;
			case 8200:
				message = "Bad signature.";
				break;
			case 8201:
				message = "Encryption error.";
				break;
			case 8202:
				message = "Decryption error.";
				break;
			case 8203:
				message = "Key import error.";
				break;
			case 8204:
				message = "Key export error.";
				break;
			case 8205:
				message = "Key generation error.";
				break;
			case 8206:
				message = "Hashing error.";
				break;
			case 8207:
				message = "Signing error.";
				break;
			case 8208:
				message = "The function requires Superuser's or Administrator's privileges.";
				break;
			case 12289:
				message = "The camera has not been initialized yet.";
				break;
			case 12290:
				message = "The device cannot access to its iris camera(s).";
				break;
			case 12291:
				message = "The capture process fails to start/stop.";
				break;
			case 12292:
				message = "Quality Measurement module has not been initialized yet.";
				break;
			case 12293:
				message = "There is no iris frame available.";
				break;
			case 12294:
				message = "No qualified frame found.";
				break;
			case 12295:
				message = "The image for the right eye is unqualified.";
				break;
			case 12296:
				message = "The image for the left eye is unqualified.";
				break;
			case 12297:
				message = "Image compression failed.";
				break;
			default:
				message = "Unknown IDDK error occured";
				break;
		}

		return message;
	}

	/**
	 * Chooses the exception type from the code, for example 9 becomes an IOException with the
	 * timeout message, 4 and 5 become IllegalStateException, memory codes become OutOfMemoryError
	 * and administrator or cryptography codes become SecurityException, then records it with
	 * NError.setLast and returns that call's result.
	 */
	private static int setError(CommandResult result) {
		Throwable th;
		final String message = getErrorMessage(result);
		final int errorCode = result.getCode();

		switch (errorCode) {
			case 255:
				th = new Exception(message);
				break;
			case 4351:
				th = new Exception(message);
				break;
			case 1:
			case 2:
			case 3:
			case 7:
			case 13:
			case 16:
			case 18:
			case 19:
			case 23:
			case 4100:
			case 4102:
			case 4103:
			case 8194:
			case 12290:
			case 12291:
			case 12293:
			case 12294:
			case 12295:
			case 12296:
			case 12297:
				th = new Exception(message);
				break;
			case 4:
			case 5:
				th = new IllegalStateException(message);
				break;
			case 6:
			case 8:
			case 9:
			case 10:
			case 11:
			case 21:
			case 4101:
			case 4104:
				th = new IOException(message);
				break;
			case 12:
			case 4097:
			case 4098:
				th = new OutOfMemoryError(message);
				break;
			case 14:
			case 15:
			case 17:
			case 22:
				th = new IllegalArgumentException(message);
				break;
			case 20:
				th = new UnsupportedOperationException(message);
				break;
			case 4107:
			case 12289:
			case 12292:
				th = new IllegalStateException(message);
				break;
			case 4099:
				th = new IllegalArgumentException(message);
				break;
			case 4105:
			case 4106:
			case 8193:
			case 8195:
			case 8201:
			case 8202:
			case 8203:
			case 8204:
			case 8205:
			case 8206:
			case 8207:
			case 8208:
				th = new SecurityException(message);
				break;
			case 8196:
			case 8197:
			case 8198:
			case 8199:
			case 8200:
				th = new IllegalArgumentException(message);
				break;
			default:
				// Unlisted codes keep their raw value inside an ExternalException alongside the
				// generic message.
				th = new ExternalException(-90, errorCode, message, null);
				break;
		}

		return NError.setLast(th);
	}

	/**
	 * Code 0 is success and leaves NError untouched; any other code is recorded by setError and
	 * passed to NResult.check.
	 */
	private static void check(CommandResult result) {
		if (result.getCode() != 0) {
			NResult.check(setError(result));
		}
	}

	/**
	 * Only acts when a capture is running and the given handle matches the one that capture was
	 * started with; it raises the flag the capture loop polls, then blocks on captureEvent until
	 * captureIrisScanner has returned and released it.
	 */
	private void cancel(NDMIriTechIriShieldDevice device, Pointer pParams) {
		if (isCapturing && pParams != null && pParams.equals(device.pCaptureParam)) {
			device.cancelCapturing = true;
			// wait until capture is canceled
			synchronized (device.captureEvent) {
				// make sure next time algorithm runs as usual
				device.cancelCapturing = false;
			}
		}
	}

	/**
	 * Called when the framework releases a device; a capture still running on it is cancelled
	 * first.
	 */
	@Override
	protected void free(NDMDevice value) {

		if (value == null) {
			throw new NullPointerException("value");
		}

		NDMIriTechIriShieldDevice device = (NDMIriTechIriShieldDevice) value;
		// Passing the device's own stored handle makes the match in cancel succeed whenever that
		// device is capturing.
		cancel(device, device.pCaptureParam);
	}

	private void finishCapture(NDMIriTechIriShieldDevice device) {

		if (device == null) {
			throw new NullPointerException("device");
		}

		// Clears the module-wide flag so new captures and device scans can proceed.
		isCapturing = false;
	}

	@Override
	public List<NDMDevice> updateDeviceListInternal() {

		List<NDMDevice> newDevices = new ArrayList<NDMDevice>();

		// While a capture runs, the controller is not rescanned and the existing list is returned
		// as is.
		if (isCapturing) {
			newDevices = getDevices();
		} else {
			ArrayList<String> deviceIds = new ArrayList<String>();

			// When the scan fails, the returned list is empty, so every known device drops out of
			// the list.
			if (iddkApi.scanDevices(deviceIds).getCode() == 0) {

				for (String deviceId : deviceIds) {

					boolean deviceWasFound = false;
					NDMDevice foundDevice = null;
					// Linear search for an existing device with the same id, so rescans reuse it
					// instead of building a new one.
					for (NDMDevice device : getDevices()) {
						if (device instanceof NDMIriTechIriShieldDevice && ((NDMIriTechIriShieldDevice) device).deviceId.equals(deviceId)) {
							deviceWasFound = true;
							foundDevice = device;
							break;
						}
					}

					if (deviceWasFound) {
						newDevices.add(foundDevice);
					} else {

						// A new id gets a fresh device, whose constructor queries the controller
						// for its supported positions.
						NDMIriTechIriShieldDevice newDevice = new NDMIriTechIriShieldDevice(deviceId);
						newDevices.add(newDevice);

					}
				}
			}
		}

		return newDevices;
	}

	@Override
	public String getDeviceId(Pointer handle) {
		// The id and the display name are the same string, the make followed by the scanned id.
		return String.format("%s %s", NDM_IRI_TECH_MAKE, ((NDMIriTechIriShieldDevice) NDMDevice.fromHandle(handle, NDMIriTechIriShieldDevice.class)).deviceId);
	}

	@Override
	public String getDeviceMake(Pointer handle) {
		return NDM_IRI_TECH_MAKE;
	}

	@Override
	public String getDeviceDisplayName(Pointer handle) {
		return String.format("%s %s", NDM_IRI_TECH_MAKE, ((NDMIriTechIriShieldDevice) NDMDevice.fromHandle(handle, NDMIriTechIriShieldDevice.class)).deviceId);
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer handle) {
		return EnumSet.of(NDeviceType.IRIS_SCANNER);
	}

	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer handle) {
		return EnumSet.of(NBiometricType.IRIS);
	}

	@Override
	public NEPosition[] getIrisScannerSupportedPositions(Pointer handle) {
		return ((NDMIriTechIriShieldDevice) NDMDevice.fromHandle(handle, NDMIriTechIriShieldDevice.class)).supportedPositions;
	}

	@Override
	public NBiometricStatus captureIrisScanner(Pointer deviceHandle, NObject biometric, NEPosition position, NEPosition[] positions, boolean force, int captureOptions,
			NEAttributes[] attributes, NImage[] images, int length, IntByReference imagesCount, NDMInterfaceV1.IrisScannerPreview preview, Pointer cancellationHandle) {

		boolean capturingStarted = false;
		boolean previewStarted = false;
		boolean deviceOpened = false;
		NDMIriTechIriShieldDevice device = (NDMIriTechIriShieldDevice) NDMDevice.fromHandle(deviceHandle, NDMIriTechIriShieldDevice.class);

		// Only forced, automatic capture is supported; a non-forced request fails before any state
		// changes.
		if (!force) {
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");
		}

		// Checked before taking the monitor, so a second capture on any device is rejected rather
		// than queued.
		if (isCapturing) {
			throw new IllegalStateException("Scanner is already capturing");
		}

		NBiometricStatus status = NBiometricStatus.NONE;

		NImage previewImages[] = null;

		synchronized (device.captureEvent) {
			try {
				isCapturing = true;
				device.pCaptureParam = cancellationHandle;
				// Permission is requested inside the capture and may block here until the user
				// answers, unless running on the main thread.
				if (!requestPermission()) {
					throw new IllegalStateException("Permissions were not granted");
				}

				// One part maps LEFT to subtype 2, RIGHT to 1 and anything else to 0; two parts
				// use subtype 3. For example, availableParts of just LEFT gives EyeSubtype(2).
				NEPosition[] availableParts = position.getAvailableParts(positions);
				EyeSubtype subType = null;
				if (availableParts.length == 1) {
					switch (availableParts[0]) {
					case LEFT:
						subType = new EyeSubtype(2);
						break;
					case RIGHT:
						subType = new EyeSubtype(1);
						break;
					default:
						subType = new EyeSubtype(0);
						break;
					}
				} else if (availableParts.length == 2) {
					subType = new EyeSubtype(3);

					// assign image indexes by eye position
					for (NEAttributes attribute : attributes) {
						// With two eyes, RIGHT or UNKNOWN attributes point at image 0 and LEFT at
						// image 1, matching the frame order used below.
						switch (attribute.getPosition()) {
						case UNKNOWN:
						case RIGHT:
							attribute.setImageIndex(0);
							break;
						case LEFT:
							attribute.setImageIndex(1);
							break;
						}
					}
				} else {
					// other cases not supported
					throw new UnsupportedOperationException();
				}

				// The caller's image slots must equal the number of eye parts, so a two-eye
				// capture needs length 2.
				if (availableParts.length != length) {
					throw new IllegalArgumentException("Invalid length of images");
				}

				// ok, start capture
				previewImages = new NImage[availableParts.length];

				check(iddkApi.openDevice(device.deviceId, device.deviceHandle));
				// Each flag is set only after its step succeeds, so the finally block undoes
				// exactly the steps that ran.
				deviceOpened = true;

				check(iddkApi.initCamera(device.deviceHandle, null, null));
				previewStarted = true;

				check(iddkApi.startCapture(device.deviceHandle, CAPTURE_MODE, REQUIRED_NUMBER_OF_FRAMES, QUALITY_MODE, CAPTURE_OPERATION_MODE, subType, true, null));
				capturingStarted = true;

				NBiometricStatus previewStatus;
				CaptureStatus captureStatus = new CaptureStatus();
				ArrayList<ImageFrame> imagesList = new ArrayList<ImageFrame>();
				DeviceSettings deviceSettings = new DeviceSettings();
				// Each pass either ends early on cancellation or reads frames, falling back to a
				// status query when the read fails, maps the capture status to a biometric status,
				// refreshes the preview images and lets the preview callback decide; the loop
				// repeats until that status is final.
				do {
					if (device.cancelCapturing) {
						// On cancellation the preview callback is not called and CANCELED ends the
						// loop.
						previewStatus = NBiometricStatus.CANCELED;
					} else {
						if (iddkApi.readFrames(device.deviceHandle, imagesList, deviceSettings, captureStatus).getCode() != 0) {
							check(iddkApi.queryStatus(device.deviceHandle, captureStatus));
						}
						// Status 2 keeps waiting as NONE, 3 is OK, 5 is CANCELED, 1 is
						// OBJECT_NOT_FOUND, and any other value is BAD_OBJECT.
						switch (captureStatus.getValue()) {
						case 2:
							previewStatus = NBiometricStatus.NONE;
							break;
						case 3:
							previewStatus = NBiometricStatus.OK;
							break;
						case 5:
							previewStatus = NBiometricStatus.CANCELED;
							break;
						case 1:
							previewStatus = NBiometricStatus.OBJECT_NOT_FOUND;
							break;
						default:
							previewStatus = NBiometricStatus.BAD_OBJECT;
							break;
						}

						// A positive count means new frames arrived; the previous wrappers are
						// disposed first, and one wrapper per eye part is built from the first
						// frames in the list.
						if (deviceSettings.getValue() > 0) {
							// clear images from the previous call, if any
							for (NImage image : previewImages) {
								if (image != null) {
									image.dispose();
								}
							}
							for (int i = 0; i < previewImages.length; i++) {
								ImageFrame imageFrame = imagesList.get(i);
								previewImages[i] = NImage.getWrapper(NPixelFormat.GRAYSCALE_8U, imageFrame.getWidth(), imageFrame.getHeight(), imageFrame.getWidth(),
										NBuffer.fromArray(imageFrame.getPixels()));
							}
						}
						// The callback sees the mapped status and may return a different one,
						// which decides whether the loop ends.
						previewStatus = preview.preview(device, biometric, previewImages, previewStatus, cancellationHandle);
					}
				} while (!previewStatus.isFinal());
				// Only an OK preview leads to the final capture; any other final status reports
				// zero images.
				if (previewStatus == NBiometricStatus.OK) {
					int imagesCountLocal = 0;
					imagesList = new ArrayList<ImageFrame>();
					deviceSettings = new DeviceSettings();
					CommandResult result = iddkApi.captureFrame(device.deviceHandle, IMAGE_KIND, IMAGE_FORMAT, (byte) 1, imagesList, deviceSettings);
					// unqualified left or right eye images are still accepted
					if (result.getCode() != 0 && result.getCode() != 12296 && result.getCode() != 12295) {
						NResult.check(setError(result));
					}
					// The returned setting value is treated as the number of frames; fewer frames
					// than eye parts is rejected.
					if (deviceSettings.getValue() < availableParts.length) {
						throw new IllegalArgumentException("Invalid eye subtype count");
					}

					for (int i = 0; i < availableParts.length; i++) {
						ImageFrame imageFrame = imagesList.get(i);
						images[i] = NImage.fromData(NPixelFormat.GRAYSCALE_8U, imageFrame.getWidth(), imageFrame.getHeight(), imageFrame.getWidth(), imageFrame.getWidth(), ByteBuffer.wrap(imageFrame.getPixels()));
						// Adds a reference to each returned image's handle for the caller, since
						// the images leave this method through the images array.
						NObject.ref(images[i].getHandle());
						imagesCountLocal++;
					}

					imagesCount.setValue(imagesCountLocal);
				} else {
					imagesCount.setValue(0);
				}
				return previewStatus;

			} finally {
				// Cleanup disposes the preview wrappers, then stops capture, stops preview and
				// closes the device, the reverse of the start order, and runs on every exit
				// including exceptions and cancellation.
				if (previewImages != null) {
					for (NImage image : previewImages) {
						if (image != null) {
							image.dispose();
						}
					}
				}
				if (capturingStarted) {
					iddkApi.stopCapture(device.deviceHandle);
				}
				if (previewStarted) {
					iddkApi.stopPreview(device.deviceHandle);
				}
				if (deviceOpened) {
					iddkApi.closeDevice(device.deviceHandle);
				}
				// Runs last and while the monitor is still held, so a thread blocked in cancel
				// resumes only after isCapturing is cleared.
				finishCapture(device);
			}
		}
	}
}
