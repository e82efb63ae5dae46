/*
 * Connects a family of USB fingerprint scanners to the device-manager framework on Android, using
 * the JSGFPLib native library. Discovery scans UsbManager for recognised vendor and product id
 * pairs and keeps one NDMValdaTorDevice per attached USB device, reusing it across list updates. A
 * capture first sets up the module-wide library instance and gets USB permission through a
 * broadcast round trip. It then opens the device and polls frames into a single grayscale image,
 * handing each to a preview callback until the status is final. The library, the capturing flag
 * and the permission flag are shared by all devices, so only one capture can run at a time.
 * Nonzero library results are turned into Java exceptions through check and setError.
 */
package com.pelnenor.devices.fscanners.valdator;

import ValdaTor.FDxSDKPro.JSGFPLib;
import ValdaTor.FDxSDKPro.SGDeviceInfoParam;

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

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

public final class NDMValdaTor extends NDMModuleV1Impl {
	// ===========================================================
	// Private static fields
	// ===========================================================

	private static final String TAG = NDMValdaTor.class.getSimpleName();
	private static final String MODULE_NAME = "NdmValdaTor";
	private static final String PLUGIN_NAME = "ValdaTor";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";
	private static final String MODULE_COPYRIGHT_YEARS = "2013-2018";
	private static final int MODULE_VERSION_REVISION = 0;
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int COMPONENT_VERSION_MAJOR = 10;
	private static final int COMPONENT_VERSION_MINOR = 0;
	private static final boolean DEBUG = false;
	/**
	 * Built from the class name so the receiver reacts only to permission answers for the
	 * PendingIntent this module creates.
	 */
	private static final String ACTION_USB_PERMISSION = NDMValdaTor.class.getName() + ".USB_PERMISSION";

	// ===========================================================
	// Private static methods
	// ===========================================================

	private static int setError(long error) {
		// Maps a library error code to an exception type, records it with NError.setLast and
		// returns that call's result. For example, 3 becomes IllegalArgumentException, 54 becomes
		// TimeoutException, and codes with no branch, such as 55 or 201, become ExternalException
		// carrying the code and its message.
		String message = getErrorMessage(error);
		Throwable exception = null;
		if ((error == 2) || (error == 1) || (error == 52) || (error == 60) || (error == 51) || (error == 56)) {
			exception = new Exception(message);
		} else if (error == 3) {
			exception = new IllegalArgumentException(message);
		} else if (error == 59) {
			exception = new IllegalStateException(message);
		} else if (error == 4) {
			exception = new UnsupportedOperationException(message);
		} else if ((error == 5) || (error == 7) || (error == 6)) {
			exception = new FileNotFoundException(message);
		} else if (error == 58) {
			exception = new IOException(message);
		} else if (error == 54) {
			exception = new TimeoutException(message);
		} else if (error == 61) {
			exception = new UnsupportedOperationException(message);		} else {
			exception = new ExternalException((int) error, getErrorMessage(error));
		}
		return NError.setLast(exception);
	}

	/**
	 * Zero means success and is ignored; any other code goes through setError and then
	 * NResult.check.
	 */
	private static void check(long error) {
		if (error != 0) {
			NResult.check(setError(error));
		}
	}

	/**
	 * Lazily created singleton; moduleOf is synchronized so concurrent first calls still build
	 * only one module.
	 */
	private static NDMValdaTor instance;

	public static synchronized NModule moduleOf() {
		if (instance == null) {
			instance = new NDMValdaTor();
		}
		return instance.getModule();
	}

	private static String getErrorMessage(long error) {
		// Codes not listed below keep this generic text, and setError uses it for its
		// ExternalException.
		String errorMessage = "Unknown ValdaTor API error occured";
		
		if (error == 1) {
			errorMessage = "Creation of device failed";
		} else if(error == 2) {
			errorMessage = "Function failed";
		} else if(error == 3) {
			errorMessage = "An invalid parameter has been used";
		} else if(error == 4) {
			errorMessage = "Parameter or function not used";
		} else if(error == 5) {
			errorMessage = "Dll load failed";
		} else if(error == 6) {
			errorMessage = "Device driver loading failed";
		} else if(error == 7) {
			errorMessage = "Algorithm DLL loading failed";
		} else if(error == 51) {
			errorMessage = "Cannot find driver sys file";
		} else if(error == 52) {
			errorMessage = "Chip initialization failed";
		} else if(error == 53) {
			errorMessage = "Line dropped";
		} else if(error == 54) {
			errorMessage = "Function timeout";
		} else if(error == 55) {
			errorMessage = "Device not found";
		} else if(error == 56) {
			errorMessage = "Driver file load failed";
		} else if(error == 57) {
			errorMessage = "Wrong image";
		} else if(error == 58) {
			errorMessage = "Lack of USB bandwidth";
		} else if(error == 59) {
			errorMessage = "Device is already opened";
		}else if(error == 60) {
			errorMessage = "Failed to get serial number";
		} else if(error == 61) {
			errorMessage = "Unsupported device";
		} else if(error == 201) {
			errorMessage = "Device JNI library loading failed";
		}

		return errorMessage;
	}
	
	/**
	 * Compares against the main looper's thread; requestPermission uses this to decide whether it
	 * may block.
	 */
	private static boolean isUIThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	// ===========================================================
	// Private static finals
	// ===========================================================

	private static final String NDM_VALDATOR_MAKE = "ValdaTor";

	// ===========================================================
	// Private fields
	// ===========================================================

	private volatile boolean isCapturing = false;
	/**
	 * One library instance is shared by every device. It is created in init, and set back to null
	 * by free so that the next init builds a new one.
	 */
	private JSGFPLib sgfplib = null;
	private PendingIntent permissionIntent = null;
	/**
	 * Set by usbReceiver and read by requestPermission while both hold the permissionIntent
	 * monitor; it is cleared before each request, and the wait loop rechecks it after every
	 * wake-up.
	 */
	private boolean permissionAnswered = false;
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				// Locks the same object the requesting thread waits on, so notifyAll wakes that
				// thread after the flag is set.
				synchronized (permissionIntent) {
					permissionAnswered = true;
					permissionIntent.notifyAll();
				}
			}
		}
	};

	// ===========================================================
	// Private constructor
	// ===========================================================

	private NDMValdaTor() {
	}

	// ===========================================================
	// Class "Connection with native module": implementation of native methods
	// ===========================================================

	private final class NDMValdaTorDevice extends NDMDevice {
		private final UsbDevice device;
		private final int deviceId;
		private final int vendorId;
		private final int productId;
		/**
		 * Monitor held for the whole capture; cancel synchronizes on it to wait until the capture
		 * loop has exited.
		 */
		private Object captureEvent;
		private String serialNumber;
		/**
		 * The captureParam of the running capture, used by cancel to ensure it stops only the
		 * capture it was asked to stop.
		 */
		private Pointer pCaptureParam;
		/**
		 * Volatile because cancel sets it from another thread while the capture loop polls it
		 * between frames.
		 */
		private volatile boolean cancelCapturing;
		/**
		 * Set once init has read the image geometry for this device object; it stays false if
		 * permission or device info fails, so the next capture tries again.
		 */
		private boolean initialized;
		private int imageWidth;
		private int imageHeight;
		private float imageResolution;		

		NDMValdaTorDevice(UsbDevice device) {
			this.device = device;
			deviceId = device.getDeviceId();
			vendorId = device.getVendorId();
			productId = device.getProductId();
			captureEvent = new Object();
			serialNumber = "";
		}
	}

	@Override
	protected void plugInternal(String parameters) {
		// Needs the context for the USB service and the permission broadcast, and needs API level
		// 19 or higher.
		if (NCore.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}
		if (Build.VERSION.SDK_INT < 19) {
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API 19");
		}
		String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();		
		// On these two manufacturers the module returns before creating permissionIntent and
		// before any device scan.
		if(("saral".equals(manufacturer) || "aratek".equals(manufacturer))){
			Log.d(TAG, "Module is not loaded on Saral and Aratek devices. Aratek scanner module is used insted.");
			return;
		}
		// The broadcast carries ACTION_USB_PERMISSION, which is the action usbReceiver matches.
		this.permissionIntent = PendingIntent.getBroadcast(NCore.getContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
		updateDeviceList();
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer device) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	protected String getPluginName() {
		return PLUGIN_NAME;
	}

	@Override
	protected void unplugInternal() {
		permissionIntent = null;
	}

	@Override
	public List<NDMDevice> updateDeviceListInternal() {
		String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
		if(("saral".equals(manufacturer) || "aratek".equals(manufacturer))){
			return getDevices();
		} else {
			List<NDMDevice> devices = new ArrayList<NDMDevice>();
			boolean deviceExists;
			// While a capture runs, the current list is returned unchanged so the capturing device
			// object is not replaced.
			if (isCapturing) {
				devices = getDevices();
			} else {
				UsbManager usbManager = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);
				HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
				// Only attached devices whose ids pass isDeviceSupported are listed; devices that
				// are no longer attached drop out because the list is rebuilt each time.
				for (UsbDevice usbDevice : deviceList.values()) {
					if (!isDeviceSupported(usbDevice.getVendorId(), usbDevice.getProductId())) {
						continue;
					}
					deviceExists = false;
					// Reuses the existing object matched by Android device id, so its initialized
					// state, geometry and serial number carry over.
					for (NDMDevice device : getDevices()) {
						if (!(device instanceof NDMValdaTorDevice)) {
							continue;
						}
						if (((NDMValdaTorDevice) device).deviceId == usbDevice.getDeviceId()) {
							deviceExists = true;
							devices.add(device);
							break;
						}
					}
					if (!deviceExists) {
						devices.add(new NDMValdaTorDevice(usbDevice));
					}
				}
			}
			return devices;
		}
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
	protected String getModuleName() {
		return MODULE_NAME;
	}

	@Override
	protected String getModuleCopyrightYears() {
		return MODULE_COPYRIGHT_YEARS;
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
	protected String getPluginComponentCategory() {
		return PLUGIN_COMPONENT_CATEGORY;
	}

	@Override
	protected void free(NDMDevice value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		NDMValdaTorDevice device = (NDMValdaTorDevice) value;
		// Passes the device's own capture parameter, so a capture running on this device is
		// cancelled and awaited before the shared library is closed.
		cancel(device, device.pCaptureParam);
		// Closing here affects every device, because sgfplib is shared; init sees null and
		// recreates it on the next capture.
		if (sgfplib != null) {
			sgfplib.Close();
			sgfplib = null;
		}
	}

	@Override
	public String getDeviceId(Pointer device) {
		NDMValdaTorDevice valdaTorDevice = NDMDevice.fromHandle(device, NDMValdaTorDevice.class);
		// For example "ValdaTor Hamster IV SDU04P #1002", where the number is the Android USB
		// device id.
		return String.format("%s %s #%d", getDeviceMake(device), getDeviceModelInternal(valdaTorDevice), valdaTorDevice.deviceId);
	}

	@Override
	public String getDeviceMake(Pointer device) {
		return NDM_VALDATOR_MAKE;
	}

	@Override
	public String getDeviceDisplayName(Pointer device) {
		String devicemodel = getDeviceModelInternal(NDMDevice.fromHandle(device, NDMValdaTorDevice.class));
		return String.format("%s %s", getDeviceMake(device), devicemodel);
	}

	@Override
	public String getDeviceModel(Pointer device) {
		return getDeviceModelInternal(NDMDevice.fromHandle(device, NDMValdaTorDevice.class));
	}

	private String getDeviceModelInternal(NDMValdaTorDevice device) {
		// Only four product ids under one vendor id have names; any other pair gives "Unknown",
		// which also appears in the display name and the device id.
		if (device.vendorId == 4450 && device.productId == 8192) {
			return "Hamster IV SDU04P";
		}
		
		if (device.vendorId == 4450 && device.productId == 4096) {
			return "Hamster Plus SDU03P";
		}
		
		if (device.vendorId == 4450 && device.productId == 8704) {
			return "Hamster Plus Duo";
		}
		
		if (device.vendorId == 4450 && device.productId == 8705) {
			return "Hamster Plus HUPx";
		}
		
		return "Unknown";
	}

	@Override
	public String getDeviceSerialNumber(Pointer device) {
		// Empty until a capture on this device reaches a final status and reads the serial number
		// from the device info.
		return NDMDevice.fromHandle(device, NDMValdaTorDevice.class).serialNumber;
	}

	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer deviceHandle) {
		return EnumSet.of(NBiometricType.FINGER);
	}

	@Override
	public int getBiometricDeviceProductId(Pointer device) {
		return NDMDevice.fromHandle(device, NDMValdaTorDevice.class).productId;
	}

	@Override
	public int getBiometricDeviceVendorId(Pointer device) {
		return NDMDevice.fromHandle(device, NDMValdaTorDevice.class).vendorId;
	}

	@Override
	public NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer device) {
		return new NFImpressionType[]{ NFImpressionType.LIVE_SCAN_PLAIN };
	}

	@Override
	public NBiometricStatus captureFScanner(Pointer handle, NObject template, NFImpressionType impressionType, NFPosition position, NFPosition[] allowedPositions, boolean forceProcessing, int timeout, NFAttributes[] attributes, NImage[] image, int flags, NDMInterfaceV1.FScannerPreview preview, Pointer captureParam) {
		NImage nImage = null;
		NDMValdaTorDevice valdaTorDevice = NDMDevice.fromHandle(handle, NDMValdaTorDevice.class);
		NBiometricStatus status = NBiometricStatus.NONE;
		// Only automatic capture is supported, and a second capture anywhere in the module fails
		// fast while isCapturing is set.
		if (!forceProcessing) {
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");
		}
		if (isCapturing) {
			throw new IllegalStateException("Scanner is already capturing");
		}
		// Holding captureEvent for the entire capture is what makes cancel block until this method
		// has finished.
		synchronized (valdaTorDevice.captureEvent) {
			NImage fullImage = null;
			try {
				isCapturing = true;
				valdaTorDevice.pCaptureParam = captureParam;
				// Must run before OpenDevice, because it creates the library, gets permission and
				// supplies the width and height used for the buffer.
				init(valdaTorDevice);			
				check(sgfplib.OpenDevice(0));
				// One byte per pixel for GRAYSCALE_8U; for example, a 300 by 400 image needs
				// 120000 bytes. It is filled with 0xFF, which is white, before the first frame
				// arrives.
				byte[] tmpBuffer = new byte[valdaTorDevice.imageWidth * valdaTorDevice.imageHeight];
				Arrays.fill(tmpBuffer, (byte) 0xFF);
				final NBuffer buffer = NBuffer.fromArray(tmpBuffer);
				// The image is built once over buffer with a stride equal to the width, and the
				// loop refills tmpBuffer instead of creating a new image for each frame.
				fullImage = NImage.getWrapper(NPixelFormat.GRAYSCALE_8U, valdaTorDevice.imageWidth,
						valdaTorDevice.imageHeight, valdaTorDevice.imageWidth, buffer);
				fullImage.setHorzResolution(valdaTorDevice.imageResolution);
				fullImage.setVertResolution(valdaTorDevice.imageResolution);				
				do {
					if (valdaTorDevice.cancelCapturing) {
						status = NBiometricStatus.CANCELED;
					} else {							
						// Code 57 ("Wrong image") is treated as no finger present and keeps
						// polling; every other nonzero code throws through check and ends the
						// capture.
						long errorCode = sgfplib.GetImage(tmpBuffer);
						if (errorCode == 0) {
							status = NBiometricStatus.OK;					
						} else if (errorCode == 57) {
							status = NBiometricStatus.OBJECT_NOT_FOUND;
						} else {
							check(errorCode);
						}
						// The preview callback gets every frame and may replace the status, so the
						// caller decides when an OBJECT_NOT_FOUND or OK frame ends the loop.
						status = preview.preview(valdaTorDevice, template, fullImage, status, captureParam);
					}					
					// Serial number is read only at the end of a capture, while the device is
					// still open.
					if (status.isFinal()) {
						SGDeviceInfoParam deviceInfo = new SGDeviceInfoParam();						
						sgfplib.GetDeviceInfo(deviceInfo);
						valdaTorDevice.serialNumber = new String(deviceInfo.deviceSN());
						break;
					}					
					try {
						// Polls about every 50 ms; an interrupt is swallowed, so only cancel or a
						// final status stops the loop.
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				} while (true);
			} finally {
				// The caller receives its own reference to the captured image
				if (status == NBiometricStatus.OK) {
					// Runs even when an exception is thrown, so image[0] is always written, as
					// null unless the status is OK.
					NObject.ref(fullImage.getHandle());
					nImage = fullImage;
				}
				image[0] = nImage;
				// Closes the device and clears isCapturing, which lets device list updates and new
				// captures proceed again.
				finishCapture(valdaTorDevice);
			}
		}

		return status;
	}

	@Override
	public void cancelBiometricDevice(Pointer device, Pointer captureParam) {
		cancel(NDMDevice.fromHandle(device, NDMValdaTorDevice.class), captureParam);
	}

	private void cancel(NDMValdaTorDevice valdaTorDevice, Pointer captureParam) {
		// Does nothing unless a capture is running with the same non-null captureParam that was
		// passed to captureFScanner.
		if (isCapturing && captureParam != null && captureParam.equals(valdaTorDevice.pCaptureParam)) {
			valdaTorDevice.cancelCapturing = true;
			// Blocks until the capture releases captureEvent. Resetting the flag afterwards keeps
			// the next capture on this device from being cancelled at once.
			synchronized (valdaTorDevice.captureEvent) {
				valdaTorDevice.cancelCapturing = false;
			}
		}
	}

	// ===========================================================
	// Private methods
	// ===========================================================

	private void finishCapture(NDMValdaTorDevice device) {
		if (device == null) {
			throw new NullPointerException("device");
		}
		if (sgfplib != null) {
			// Only the device is closed; the library stays open, so the next capture just reopens
			// it unless free has run.
			sgfplib.CloseDevice();
		}
		isCapturing = false;
	}

	private static boolean isDeviceSupported(int vendorId, int productId) {
		// Only vendor id 4450 is accepted, together with one of the listed product ids.
		return ((vendorId == 4450) && (productId == 8192)) ||
		((vendorId == 4450) && (productId == 4096)) ||
		((vendorId == 4450) && (productId == 8705)) ||
		((vendorId == 4450) && (productId == 8704)) ||
		((vendorId == 4450) && (productId == 8705));			
	}

	private void init(NDMValdaTorDevice valdaTorDevice) {
		
		if (valdaTorDevice == null) {
			throw new NullPointerException("device");
		}
		// Runs once per device object, and again when the shared library has been freed. A new
		// library instance is created and opened, permission is obtained, and the image geometry
		// is read from the device.
		if (!valdaTorDevice.initialized || sgfplib == null) {
			// A new library instance replaces sgfplib here, so any earlier instance is no longer
			// used by this module.
			UsbManager usbManager = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);
			sgfplib = new JSGFPLib(usbManager);	
			long errorCode = sgfplib.Init(255L);			
			check(errorCode);
			
			// Permission is requested after Init, because requestPermission asks the library for
			// its UsbDevice.
			if (!requestPermission()) {
				throw new IllegalStateException("Permissions were not granted");
			}			
			
			SGDeviceInfoParam deviceInfo = new SGDeviceInfoParam();			
			check(sgfplib.GetDeviceInfo(deviceInfo));
			
			valdaTorDevice.imageWidth = deviceInfo.imageWidth;
			valdaTorDevice.imageHeight = deviceInfo.imageHeight;
			// These values size the capture buffer and set the image resolution; they are read
			// only when initialized is false.
			valdaTorDevice.imageResolution = deviceInfo.imageDPI;			
			valdaTorDevice.initialized = true;
		}
	}
	
	private boolean requestPermission() {
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		// The receiver is registered only for the duration of this request and is removed in the
		// finally block, even if the request throws.
		NCore.getContext().registerReceiver(usbReceiver, filter);
				
		try {			
			UsbDevice usbDevice = sgfplib.GetUsbDevice();
			if (!sgfplib.GetUsbManager().hasPermission(usbDevice)) {				
				permissionAnswered = false;
				sgfplib.GetUsbManager().requestPermission(usbDevice, permissionIntent);
				
				// A receiver registered without a handler runs on the main thread, so waiting
				// there would block its delivery; on the UI thread the method does not wait and
				// returns the current permission state instead.
				if (!isUIThread()) {
					synchronized (permissionIntent) {					
						try {
							while (!permissionAnswered)
								permissionIntent.wait();
						} catch (InterruptedException e) {
							// An interrupt ends the wait early; the result then depends on whether
							// permission has already been granted.
							Log.w(TAG, "Thread was interrupted while waiting for device permission.", e);
						}
					}
				}
			}			
			return sgfplib.GetUsbManager().hasPermission(usbDevice);
		} finally {
			NCore.getContext().unregisterReceiver(usbReceiver);
		}
	}
}
