/*
 * Connects Futronic USB fingerprint scanners to the device-manager module and captures finger
 * images from them. Plugging loads the native scanner libraries, creates one USB host and one
 * scanner API object, and scans the USB bus. A later scan reuses known device objects, or creates
 * and probes new ones once USB permission is held. A capture opens the device, sets finger LEDs or
 * rolled mode, and then loops over frames, handing each to a preview callback until it returns a
 * final status. The option flags, USB host and scanner API are shared by every device, while each
 * device's lock and flags let a cancel wait for a running capture.
 */
package com.pelnenor.devices.fscanners.futronic;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.futronictech.Scanner;
import com.futronictech.UsbDeviceDataExchangeImpl;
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
import com.pelnenor.io.NBuffer;
import com.pelnenor.lang.ExternalException;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Singleton module; every public call reaches the same instance through moduleOf, so state held in
 * fields is module-wide.
 */
public final class NDMFutronic extends NDMModuleV1Impl {
	
	private static final String MODULE_COPYRIGHT_YEARS = "2013-2018";
	private static final String MODULE_NAME = "NdmFutronic";
	private static final String PLUGIN_NAME = "Futronic";
	private static final String NDM_FUTRONIC_MAKE = "Futronic";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";
	private static final int COMPONENT_VERSION_MAJOR = 10;
	private static final int COMPONENT_VERSION_MINOR = 0;
	private static final int MODULE_VERSION_REVISION = 0;
	private static final int MODULE_VERSION_BUILD = 0;
	
	private static final boolean DEBUG = false;

	private static NDMFutronic instance;

	/**
	 * Option bits sent to SetOptions as both mask and value at the start of each capture; plugging
	 * sets it to 64 and the spoof setter toggles bit 1, and the same value applies to every
	 * device.
	 */
	private int mOptionsFlag = 0;
	/**
	 * Once a permission dialog is refused, device scans stop asking for permission for any device;
	 * only a later granted reply resets it.
	 */
	private boolean mArePermissionsDenied = false;	
	private UsbDeviceDataExchangeImpl ftrUsbHost;
	private Scanner scannerApi;
	private static final String TAG = NDMFutronic.class.getSimpleName();
	/**
	 * Built from the class name so the permission broadcast is matched only by this module's
	 * receiver.
	 */
	private static final String ACTION_USB_PERMISSION = NDMFutronic.class.getName() + ".USB_PERMISSION";
	private PendingIntent permissionIntent = null;
	
	/**
	 * Registered by requestPermissionAsync and unregistered after the first permission reply; a
	 * grant adds no device here, and the device is picked up by the next scan because
	 * hasPermission then holds.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				mArePermissionsDenied = !granted;				
				NCore.getContext().unregisterReceiver(NDMFutronic.this.usbReceiver);
			}
		}
	};
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized NModule moduleOf() {
		if (instance == null) {
            instance = new NDMFutronic();
        }
        return instance.getModule();
	}

	private NDMFutronic() {
	}
	
	@Override
	protected String getModuleName() {
		return MODULE_NAME;
	}
	
	@Override
	protected String getPluginName() {
		return PLUGIN_NAME;
	}
	
	@Override
	protected String getModuleCopyrightYears() {
		return MODULE_COPYRIGHT_YEARS;
	}
	
	@Override
	protected String getPluginComponentCategory() {
		return PLUGIN_COMPONENT_CATEGORY;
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
	protected int getModuleVersionRevision() {
		return MODULE_VERSION_REVISION;
	}
	
	@Override
	protected int getModuleVersionBuild() {
		return MODULE_VERSION_BUILD;
	}
	
	@Override
	protected void plugInternal(String arg0) {
		// Checked first because every later step, from permission checks to USB services, uses
		// this context.
		if (NCore.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}
		if (Build.VERSION.SDK_INT < 19) {
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API 19");
		}
		
		// On these manufacturers nothing is loaded, so scannerApi and ftrUsbHost stay null and
		// device scans return the existing list.
		String brand = Build.MANUFACTURER.toLowerCase();
		if (("saral".equals(brand)) || ("aratek".equals(brand))) {
			Log.d(TAG, "Module is not loaded on Saral and Aratek devices. Aratek scanner module is used insted.");
		} else {
			NCore.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// All four native libraries are loaded before Scanner is constructed below.
			System.loadLibrary("usb-1.0"); 
			System.loadLibrary("ftrScanAPI");
			System.loadLibrary("ftrMathAPIAndroid");
			System.loadLibrary("ftrScanApiAndroidJni");	
			
			// The Handler created below needs a Looper on the current thread, so one is prepared
			// when plugging runs on a thread without one.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			ftrUsbHost = new UsbDeviceDataExchangeImpl(NCore.getContext(), new Handler());
			scannerApi = new Scanner();
			mOptionsFlag = 64;
			
			// Broadcast sent when the user answers a USB permission request; usbReceiver listens
			// for this action.
			permissionIntent = PendingIntent.getBroadcast(NCore.getContext(), 0,
					new Intent(ACTION_USB_PERMISSION), 0);			
			updateDeviceList();
		}
	}
	
	@Override
	protected void unplugInternal() {
		// scannerApi is dropped first, an error from Destroy is only logged, and ftrUsbHost is
		// nulled whether or not Destroy succeeds.
		scannerApi = null;
		try {
			if (ftrUsbHost != null) {
				ftrUsbHost.Destroy();
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		} finally {
			ftrUsbHost = null;
		}
	}
	
	@Override
	public List<NDMDevice> updateDeviceListInternal() {
		String brand = Build.MANUFACTURER.toLowerCase();
		if (("saral".equals(brand)) || ("aratek".equals(brand))) {
			// The manufacturer check matches plugInternal, which skips setup on these brands.
			return getDevices();
		} else {
			List<NDMDevice> result = new ArrayList<>();
			UsbManager usbManager = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);
			Map<String, UsbDevice> pairs = usbManager.getDeviceList();
			Collection<UsbDevice> devices = pairs.values();
			
			// Only Futronic devices attached now are kept, so known devices that are no longer
			// attached drop out of the result, and devices without permission are also left out
			// until a later scan.
			for (UsbDevice usbDevice : devices) {
				if (UsbDeviceDataExchangeImpl.IsFutronicDevice(usbDevice.getVendorId(), usbDevice.getProductId())) {
					NDMFutronicDevice found = null;
					
					for (NDMDevice device : getDevices()) {
						if (device instanceof NDMFutronicDevice) {
							NDMFutronicDevice futronicDevice = (NDMFutronicDevice) device;
							
							// Devices are matched by the Android USB device id alone.
							if (futronicDevice.deviceId == usbDevice.getDeviceId()) {
								found = futronicDevice;
								break;
							}
						}
					}
					
					if (found != null) {
						result.add(found);
					} else if (usbManager.hasPermission(usbDevice)) {
						// A new device starts with compatibility -1, and the probe below opens the
						// scanner to read its real code.
						found = new NDMFutronicDevice(usbDevice);
						found.deviceCompatibility = getDeviceCompatibility(usbDevice);
						result.add(found);
					} else if (!mArePermissionsDenied) {
						requestPermissionAsync(usbDevice);
					}
				}
			}
			
			return result;
		}
	}
	
	@Override
	protected void free(NDMDevice device) {
		// Any capture started with the device's own capture pointer is canceled, and waited for,
		// before the scanner is closed.
		if (device == null) {
			throw new NullPointerException("value");
		}
		
		NDMFutronicDevice futDev = (NDMFutronicDevice) device;
		cancel(futDev, futDev.pCaptureParam);		
		scannerApi.CloseDeviceUsbHost();
	}
	
	/**
	 * Returns -1 when the scanner gives no version info; otherwise the first colon-separated field
	 * is parsed, so "8:..." yields 8 (model FS60), and a non-numeric field throws
	 * NumberFormatException.
	 */
	private byte getDeviceCompatibility(UsbDevice usbDevice) {
		byte val = -1;
		// Any scanner session left open is closed before the device is reopened and bound to the
		// scanner API.
		scannerApi.CloseDeviceUsbHost();
		ftrUsbHost.OpenDevice(0);
		scannerApi.OpenDeviceOnInterfaceUsbHost(ftrUsbHost);
		String versionInfo = scannerApi.GetVersionInfo();
		if (versionInfo != null) {
			// the compatibility code is the first field of the version info
			val = Byte.valueOf(versionInfo.split("\\:")[0]);
			ftrUsbHost.CloseDevice();
		}
		return val;
	} 
	
	/**
	 * The receiver is registered for each request and removes itself after the reply.
	 */
	private void requestPermissionAsync(UsbDevice usbDevice) {
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		NCore.getContext().registerReceiver(usbReceiver, filter);
		UsbManager usbManager = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);
		usbManager.requestPermission(usbDevice, permissionIntent);
	}
	
	@Override
	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}
	
	@Override
	public String getDeviceMake(Pointer device) {
		return NDM_FUTRONIC_MAKE;
	}

	@Override
	public String getDeviceModel(Pointer device) {
		// fromHandle turns the native handle back into the device object this module created.
		return NDMDevice.fromHandle(device, NDMFutronicDevice.class).getModel();
	}
	
	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer device) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}
	
	@Override
	public int getBiometricDeviceVendorId(Pointer device) {
		return NDMDevice.fromHandle(device, NDMFutronicDevice.class).vendorId;
	}
	
	@Override
	public int getBiometricDeviceProductId(Pointer device) {
		return NDMFutronicDevice.fromHandle(device, NDMFutronicDevice.class).productId;
	}
	
	@Override
	public String getDeviceDisplayName(Pointer device) {
		NDMFutronicDevice futronicDevice = NDMDevice.fromHandle(device, NDMFutronicDevice.class);
		return String.format("%s %s", NDM_FUTRONIC_MAKE, futronicDevice.getModel());
	}
	
	@Override
	public String getDeviceId(Pointer device) {
		NDMFutronicDevice futronicDevice = NDMDevice.fromHandle(device, NDMFutronicDevice.class);
		// Example: a device with compatibility 8 and id 1002 gives "Futronic FS60 #1002".
		return String.format("%s %s #%d", NDM_FUTRONIC_MAKE, futronicDevice.getModel(),
				futronicDevice.deviceId);
	}
	
	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer device) {
		return EnumSet.of(NBiometricType.FINGER);
	}
	
	@Override
	public boolean isBiometricDeviceSpoofDetectionSupported(Pointer device) {
		return NDMDevice.fromHandle(device, NDMFutronicDevice.class).isSpoofSupported();
	}
	
	@Override
	public boolean getBiometricDeviceSpoofDetection(Pointer device) {
		// bit 1 of the scanner options enables fake finger detection
		return (mOptionsFlag & 1) == 1;
	}

	@Override
	public void setBiometricDeviceSpoofDetection(Pointer device, boolean value, Pointer parameter) {
		// Setting ORs in bit 1; clearing XORs it only when set, so 65 becomes 64 and 64 stays 64.
		if (value) {
			mOptionsFlag = mOptionsFlag | 1;
		} else if ((mOptionsFlag & 1) == 1) {
			mOptionsFlag = mOptionsFlag ^ 1;
		}
	}
	
	@Override
	public void cancelBiometricDevice(Pointer device, Pointer parameter) {
		NDMFutronicDevice futDev = NDMDevice.fromHandle(device, NDMFutronicDevice.class);
		cancel(futDev, parameter);
	}
	
	@Override
	public NFPosition[] getFScannerSupportedPositions(Pointer device) {
		return NDMDevice.fromHandle(device, NDMFutronicDevice.class).getSupportedPositions();
	}
	
	@Override
	public NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer device) {
		return NDMDevice.fromHandle(device, NDMFutronicDevice.class).getSupportedImpressionTypes();
	}
	
	@Override
	public NBiometricStatus captureFScanner(Pointer device, final NObject parameter, NFImpressionType impressionType,
			NFPosition position, NFPosition[] supportedPositions, boolean defaultImages, int timeout,
			NFAttributes[] fingerAttributes, NImage[] resultImages, int resultImageCount, NDMInterfaceV1.FScannerPreview previewFunction,
			Pointer parameterPointer) {
		
		final NDMFutronicDevice futDev = NDMDevice.fromHandle(device, NDMFutronicDevice.class);
		NImage resultImage = null;
		boolean isRolledSupported = false;
		NBiometricStatus status = NBiometricStatus.NONE;
		// Only automatic capture is implemented, and a request for anything else is refused before
		// any device access.
		if (!defaultImages) {
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");
		}
		// Tested before taking the lock, so a second capture on the same device fails at once
		// instead of waiting.
		if (futDev.isCapturing) {
			throw new IllegalStateException("Scanner is already capturing");
		}
		
		NImage image = null;
		byte[] imageBuffer = null;
		final int[] ledmask = { 0 };
		// The lock is held for the whole capture, including the cleanup in finally; cancel blocks
		// on this same object until the capture ends.
		synchronized (futDev.captureEvent) {
			try {
				futDev.isCapturing = true;
				// Recorded so that cancel acts only for the caller that started this capture.
				futDev.pCaptureParam = parameterPointer;
				scannerApi.CloseDeviceUsbHost();
				check(ftrUsbHost.OpenDevice(0));
				check(scannerApi.OpenDeviceOnInterfaceUsbHost(ftrUsbHost));
				// Rolled capture needs the model to list a rolled type, which only compatibility
				// codes 7, 8, 15 and 24 do.
				if (impressionType.isRolled()) {
					for (NFImpressionType it : futDev.getSupportedImpressionTypes()) {
						if (it.isRolled()) {
							isRolledSupported = true;
						}
					}
					if (!isRolledSupported) {
						throw new UnsupportedOperationException("Scanner does not support rolled finger capturing");
					}
					// Codes 8 and 15 (FS60 and FS64) get an extra option setting before rolling.
					if ((futDev.deviceCompatibility == 8) || (futDev.deviceCompatibility == 15)) {
						check(scannerApi.SetOptions(1792, 256));
					}
				} else {
					// Each finger that has an LED and is not marked OBJECT_MISSING adds its "on"
					// bit; right thumb plus right index gives 1024 | 4096 = 5120.
					for (int i = 0; i < fingerAttributes.length; i++) {
						NFPosition fpos = fingerAttributes[i].getPosition();
						NBiometricStatus fstatus = fingerAttributes[i].getStatus();
						if ((existsLED(fpos)) && (fstatus != NBiometricStatus.OBJECT_MISSING)) {
							ledmask[0] |= mapLEDs(fpos, true);
						}
					}
					// LEDs are driven only when some bit is set, and the finally block switches
					// them off under the same condition.
					if (ledmask[0] != 0) {
						check(scannerApi.ControlPin3(ledmask[0], 0, 0));
					}
				}
				futDev.isRolled = impressionType.isRolled();
				// Passing mOptionsFlag as both mask and value sets its bits without touching other
				// options.
				check(scannerApi.SetOptions(mOptionsFlag, mOptionsFlag));
				check(scannerApi.GetImageSize());
				int imageWidth = scannerApi.GetImageWidth();
				int imageHeight = scannerApi.GetImaegHeight();
				if (impressionType.isRolled()) {
					check(scannerApi.RollStart());
				}
				if ((imageWidth <= 0) || (imageHeight <= 0)) {
					throw new IllegalArgumentException("Invalid scanner returned image size");
				}
				// One byte per 8-bit gray pixel with stride equal to width; the image wraps this
				// buffer, so each frame written into it is what the preview sees.
				imageBuffer = new byte[imageWidth * imageHeight];
				image = NImage.getWrapper(NPixelFormat.GRAYSCALE_8U, imageWidth, imageHeight, imageWidth, NBuffer.fromArray(imageBuffer));
				image.setHorzResolution(futDev.horzResolution);
				image.setVertResolution(futDev.vertResolution);
				parameter.setProperty("Fingers.PerformDetection", true);

				boolean imageReady = false;
				// Each pass produces a status, calls the preview unless canceled, and stops only
				// when the status is final.
				while (true) {
					// A cancel skips the scanner and the preview, so CANCELED goes straight to the
					// final check.
					if (futDev.cancelCapturing) {
						status = NBiometricStatus.CANCELED;
					} else {
						// Plain capture polls for a finger before reading a frame; rolled capture
						// reads the roll image every pass.
						if (!impressionType.isRolled() && !scannerApi.IsFingerPresent()) {
							status = NBiometricStatus.OBJECT_NOT_FOUND;
							// show a blank (white) image while no finger is present
							Arrays.fill(imageBuffer, (byte)-1);
						} else {
							if (impressionType.isRolled()) {
								imageReady = scannerApi.RollGetImage(-1, imageBuffer);
							} else {
								imageReady = scannerApi.GetFrame(imageBuffer);
							}
							if (!imageReady) {

								// The "no fingerprint" and "no stable image" codes blank the
								// buffer, the other listed codes report OBJECT_NOT_FOUND but keep
								// the last frame, and the fake-finger code reports SPOOF_DETECTED;
								// any other code is recorded by setError and passed to
								// NResult.check.
								int errorCode = scannerApi.GetErrorCode();
								switch (errorCode) {
								case 536870913:
								case 4306:
									status = NBiometricStatus.OBJECT_NOT_FOUND;
									Arrays.fill(imageBuffer, (byte)-1);
									break;
								case 536870919:
								case 536870924:
								case 536870920:
								case 536870925:
								case 536870926:
									status = NBiometricStatus.OBJECT_NOT_FOUND;
									break;
								case 536870914:
									status = NBiometricStatus.SPOOF_DETECTED;
									break;
								default:
									NResult.check(setError(errorCode));
								}

							}
						}
						// The preview's returned status decides whether the loop ends, so the
						// callback ends a capture, for example by returning OK.
						status = previewFunction.preview(futDev, parameter, image, status, parameterPointer);
						// While a roll frame is not ready, the preview's verdict is replaced with
						// NONE.
						if (impressionType.isRolled() && !imageReady) {
							status = NBiometricStatus.NONE;
						}
					}
					if (status.isFinal()) {
						break;
					}
				}
				return status;
			} finally {
				// image is dereferenced only on OK, which can only come from the preview after the
				// image exists; in every other case, exceptions included, resultImages[0] is set
				// to null.
				if (status == NBiometricStatus.OK) {
					NObject.ref(image.getHandle());
					resultImage = image;
				}
				resultImages[0] = resultImage;
				// The nested finally makes finishCapture run even when switching the LEDs off
				// fails.
				try {
					if (ledmask[0] != 0) {
						check(scannerApi.ControlPin3(0, 0, 0));
					}
				} finally {
					finishCapture(futDev);
				}

			}
		}
	}
	
	/**
	 * Each single finger owns two adjacent bits, the lower for true: LEFT_INDEX_FINGER gives 64
	 * for true and 128 for false; other positions give 0.
	 */
	private static int mapLEDs(NFPosition position, boolean value) {
		switch (position) {
		case LEFT_LITTLE_FINGER:
			return value ? 1 : 2;
		case LEFT_RING_FINGER:
			return value ? 4 : 8;
		case LEFT_MIDDLE_FINGER:
			return value ? 16 : 32;
		case LEFT_INDEX_FINGER:
			return value ? 64 : 128;
		case LEFT_THUMB:
			return value ? 256 : 512;
		case RIGHT_THUMB:
			return value ? 1024 : 2048;
		case RIGHT_INDEX_FINGER:
			return value ? 4096 : 8192;
		case RIGHT_MIDDLE_FINGER:
			return value ? 16384 : 32768;
		case RIGHT_RING_FINGER:
			return value ? 65536 : 131072;
		case RIGHT_LITTLE_FINGER:
			return value ? 262144 : 524288;
		default:
			return 0;
		}
	}
	
	/**
	 * Only the ten single-finger positions have an LED; multi-finger and unknown positions return
	 * false.
	 */
	private static boolean existsLED(NFPosition position) {
		switch (position) {
		case LEFT_LITTLE_FINGER:
		case LEFT_RING_FINGER:
		case LEFT_MIDDLE_FINGER:
		case LEFT_INDEX_FINGER:
		case LEFT_THUMB:
		case RIGHT_THUMB:
		case RIGHT_INDEX_FINGER:
		case RIGHT_MIDDLE_FINGER:
		case RIGHT_RING_FINGER:
		case RIGHT_LITTLE_FINGER:
			return true;
		}
		return false;
	}
	
	/**
	 * Clears the capturing flag and closes the USB device; the caller releases captureEvent
	 * afterwards, which lets a waiting cancel proceed.
	 */
	private void finishCapture(NDMFutronicDevice futDev) {
		if (futDev == null) {
			throw new NullPointerException("device");
		}
		futDev.isCapturing = false;
		ftrUsbHost.CloseDevice();
	}
	
	/**
	 * Acts only when a capture is running and the pointer matches the one it started with; a
	 * running roll is aborted on the scanner first.
	 */
	private void cancel(NDMFutronicDevice futDev, Pointer parameter) {
		if (futDev.isCapturing) {
			if (parameter.equals(futDev.pCaptureParam)) {
				if (futDev.isRolled) {
					check(scannerApi.RollAbort(false));
				}
				// The capture loop reads this flag on its next pass and ends with CANCELED.
				futDev.cancelCapturing = true;
				// waits until the running capture releases the lock
				synchronized (futDev.captureEvent) {
					// Cleared once the capture has released the lock, so the next capture on this
					// device starts uncanceled.
					futDev.cancelCapturing = false;
				}
			}
		}
	}
	
	/**
	 * A false return from a scanner call becomes an error built from the scanner's last error
	 * code.
	 */
	private void check(boolean returnValue) {
		if (!returnValue) {
			NResult.check(setError(scannerApi.GetErrorCode()));
		}
	}
	
	/**
	 * The two "not supported" codes become UnsupportedOperationException and every other code an
	 * ExternalException carrying the code; the exception is stored as the last error and
	 * NError.setLast's result is returned.
	 */
	private int setError(int errorCode) {
		Throwable ex;
		switch (errorCode) {
		case 536870916:
		case 536870917:
			ex = new UnsupportedOperationException(getErrorMessage(errorCode));
			break;
		default:
			ex = new ExternalException(errorCode, getErrorMessage(errorCode));
			break;
		}
		return NError.setLast(ex);
	}
	
	/**
	 * Known codes get fixed text; any other code gets a generic message, for example "...Error
	 * code is 7".
	 */
	private String getErrorMessage(int errorCreation) {
		if (errorCreation == 0) {
			return "OK";
		}
		if (errorCreation == 4306) {
			return "There is no fingerprint on the device";
		}
		if (errorCreation == 536870913) {
			return "There is no stable fingerprint image on the device";
		}
		if (errorCreation == 536870914) {
			return "Fake finger was detected";
		}
		if (errorCreation == 536870916) {
			return "The device does not support the requested feature";
		}
		if (errorCreation == 536870917) {
			return "The device firmware does not support the requested feature";
		}
		if (errorCreation == 536870918) {
			return "The specified authorization code is not correct";
		}
		if (errorCreation == 19) {
			return "Write Protect";
		}
		if (errorCreation == 21) {
			return "Not ready";
		}
		if (errorCreation == 8) {
			return "Not enough memory";
		}
		if (errorCreation == 19) {
			return "Write Protect";
		}
		if (errorCreation == 536870929) {
			return "System libusb error!";
		}
		if (errorCreation == 50) {
			return "This feature is not supported";
		}
		if (errorCreation == 536870919) {
			return "The roll operation is not started";
		}
		if (errorCreation == 536870921) {
			return "Operation timeout...";
		}
		if (errorCreation == 536870923) {
			return "Operation is already started";
		}
		return String.format("Unknown ftrScanAPI error occured: Error code is %d", errorCreation);
	}
	
	/**
	 * Identity fields are fixed at construction, while the compatibility code is probed afterwards
	 * and the capture fields change during each capture.
	 */
	private final class NDMFutronicDevice extends NDMDevice {
		private final int deviceId;
		private final int productId;
		private final int vendorId;
		private final float horzResolution;
		private final float vertResolution;
		/**
		 * Starts at -1 and, once probed, selects the model name, impression types, positions and
		 * spoof support below.
		 */
		private byte deviceCompatibility;
		private Pointer pCaptureParam;
		/**
		 * Volatile because the capture loop reads these flags while cancel and other callers write
		 * them from other threads.
		 */
		private volatile boolean cancelCapturing;
		private volatile boolean isCapturing;
		private boolean isRolled;
		/**
		 * Lock held for a whole capture and briefly taken by cancel to wait for it to end.
		 */
		private Object captureEvent;

		private final UsbDevice device;
		
		NDMFutronicDevice(UsbDevice usbDevice) {
			device = usbDevice;
			deviceId = usbDevice.getDeviceId();
			// Every model is given 500 in both directions, and each captured image receives these
			// values.
			vertResolution = 500.0f;
			horzResolution = 500.0f;
			productId = usbDevice.getProductId();
			vendorId = usbDevice.getVendorId();
			captureEvent = new Object();
			deviceCompatibility = -1;
		}
		
		/**
		 * Several codes share a model name, for example 13 and 23 both give FS80H; -1 and any
		 * unlisted code give "Unknown".
		 */
		private String getModel() {
			switch (deviceCompatibility) {
			case 0:
			case 1:
			case 4:
			case 11:
				return "FS80";
			case 5:
				return "FS88";
			case 6:
			case 12:
				return "FS90";
			case 7:
				return "FS50";
			case 8:
				return "FS60";
			case 9:
				return "FS25";			
			case 10:
				return "FS10";
			case 13:
			case 23:
				return "FS80H";
			case 14:
				return "FS88H";
			case 15:
			case 24:
				return "FS64";
			case 16:
				return "FS26E";
			case 17:
				return "FS80HS";
			case 18:
				return "FS26";
			case 19:
				return "FS88HR";
			case 20:
				return "FS26EU";
			case 21:
				return "FS84D";
			case 22:
				return "FFS26H";
			default:
				return "Unknown";
			}
		}
		
		/**
		 * Codes 7, 8, 15 and 24 add rolled capture; every other value, -1 included, returns plain
		 * only.
		 */
		private NFImpressionType[] getSupportedImpressionTypes() {
			switch (deviceCompatibility) {
			case 0:
			case 23:
			case 1:
			case 4:
			case 5:
			case 9:
			case 6:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
				return new NFImpressionType[] { NFImpressionType.LIVE_SCAN_PLAIN };
			case 7:
			case 8:
			case 15:
			case 24:
				return new NFImpressionType[] { NFImpressionType.LIVE_SCAN_PLAIN, NFImpressionType.LIVE_SCAN_ROLLED };
			}
			return new NFImpressionType[] { NFImpressionType.LIVE_SCAN_PLAIN };
		}

		/**
		 * Code 7 adds two-finger capture; 8, 15 and 24 also list single, multi-finger, thumb and
		 * four-finger slap positions; every other value gives UNKNOWN only.
		 */
		private NFPosition[] getSupportedPositions() {
			switch (deviceCompatibility) {
			case 0:
			case 23:
			case 1:
			case 4:
			case 5:
			case 10:
			case 6:
			case 9:
			case 11:
			case 12:
			case 13:
			case 14:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
				return new NFPosition[] { NFPosition.UNKNOWN };
			case 7:
				return new NFPosition[] { NFPosition.UNKNOWN, NFPosition.UNKNOWN_TWO_FINGERS };
			case 8:
			case 15:
			case 24:
				return new NFPosition[] {
						NFPosition.UNKNOWN, NFPosition.UNKNOWN_TWO_FINGERS,NFPosition.PLAIN_THUMBS,
						NFPosition.RIGHT_INDEX_MIDDLE_FINGERS,NFPosition.RIGHT_MIDDLE_RING_FINGERS,NFPosition.RIGHT_RING_LITTLE_FINGERS,
						NFPosition.LEFT_INDEX_MIDDLE_FINGERS,NFPosition.LEFT_MIDDLE_RING_FINGERS,NFPosition.LEFT_RING_LITTLE_FINGERS,
						NFPosition.RIGHT_INDEX_LEFT_INDEX_FINGERS,NFPosition.UNKNOWN_THREE_FINGERS,NFPosition.UNKNOWN_FOUR_FINGERS,
						NFPosition.RIGHT_INDEX_MIDDLE_RING_FINGERS,NFPosition.RIGHT_MIDDLE_RING_LITTLE_FINGERS,NFPosition.LEFT_INDEX_MIDDLE_RING_FINGERS,
						NFPosition.LEFT_MIDDLE_RING_LITTLE_FINGERS,NFPosition.RIGHT_THUMB,NFPosition.RIGHT_INDEX_FINGER,NFPosition.RIGHT_MIDDLE_FINGER,NFPosition.RIGHT_RING_FINGER,
						NFPosition.RIGHT_LITTLE_FINGER,NFPosition.LEFT_THUMB,NFPosition.LEFT_INDEX_FINGER,
						NFPosition.LEFT_MIDDLE_FINGER,NFPosition.LEFT_RING_FINGER,NFPosition.LEFT_LITTLE_FINGER,NFPosition.PLAIN_LEFT_FOUR_FINGERS,NFPosition.PLAIN_RIGHT_FOUR_FINGERS };
			}
			return new NFPosition[] { NFPosition.UNKNOWN };
		}
		
		/**
		 * Only the listed codes report spoof support; -1 and every other code report none.
		 */
		private boolean isSpoofSupported() {
			switch (deviceCompatibility) {
			case 9:
			case 20:
			case 1:
			case 0:
			case 5:
			case 14:
			case 4:
			case 13:
			case 18:
			case 16:
			case 17:
			case 19:
			case 23:
			case 11:
			case 22:
				return true;
			}
			return false;
		}

		/**
		 * Equality uses device id, product id and vendor id, matching hashCode; compatibility and
		 * capture state are ignored.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null) {
				return false;
			}
			if (getClass() != o.getClass()) {
				return false;
			}
			NDMFutronicDevice other = (NDMFutronicDevice) o;
			if (deviceId != other.deviceId) {
				return false;
			}
			if (productId != other.productId) {
				return false;
			}
			if (vendorId != other.vendorId) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// Example: device id 1002, product 1, vendor 2 give ((31 + 1002) * 31 + 1) * 31 + 2 =
			// 992746.
			int prime = 31;
			int result = 1;
			result = prime * result + deviceId;
			result = prime * result + productId;
			result = prime * result + vendorId;
			return result;
		}
	}
}
