/*
 * Acts as an Android driver module that exposes USB fingerprint scanners to the device-manager
 * framework. updateDeviceListInternal scans attached USB devices for one vendor ID and two product
 * IDs and wraps each match in an inner device object; the query methods resolve a handle pointer
 * back to that object. captureFScanner connects a shared sensor manager and polls every 100 ms
 * until the sensor is connected and a finger is present. It then copies the readout, rotated, into
 * a grayscale image and hands it to the preview callback until the status is final. A module-wide
 * isCapturing flag, a per-device monitor and a cancel flag coordinate capture with cancel, free
 * and device-list refreshes.
 */
package com.pelnenor.devices.fscanners.jalvarel;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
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
import com.jalvarel.fingerprint.NXTSensor.NXTException;
import com.jalvarel.fingerprint.NXTSensor.NXTResponseFingerPrint;
import com.jalvarel.fingerprint.NXTSensor.NXTSensorConstants;
import com.jalvarel.fingerprint.NXTSensor.NXTSensorManager;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Singleton module: the constructor is private and the only instance is created in moduleOf.
 */
public final class NDMJalvaRel extends NDMModuleV1Impl {

	private static final String MODULE_COPYRIGHT_YEARS = "2015-2018";
	private static final String MODULE_NAME = "NdmJalvaRel";
	private static final int MODULE_VERSION_REVISION = 0;
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int COMPONENT_VERSION_MINOR = 0;
	private static final int COMPONENT_VERSION_MAJOR = 10;
	private static final String PLUGIN_NAME = "JalvaRel";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";

	private static final String NDM_JALVAREL_MAKE = "NEXT Biometrics";
	/**
	 * Applied as both the horizontal and vertical resolution of every captured image.
	 */
	private static final float NDM_JALVAREL_SENSOR_RESOLUTION = 385;
	/**
	 * fillData accepts only readouts of exactly 180 by 256 samples, and the device constructor
	 * hard-codes the same 180 by 256 image size, so all three must change together.
	 */
	private static final int NDM_JALVAREL_SENSOR_WIDTH = 180;
	private static final int NDM_JALVAREL_SENSOR_HEIGHT = 256;

	private static final String TAG = NDMJalvaRel.class.getSimpleName();

	/**
	 * Created lazily under the class lock in moduleOf and never replaced afterwards.
	 */
	private static NDMJalvaRel instance;

	/**
	 * Module-wide rather than per device, so only one capture runs at a time across all devices;
	 * volatile because cancel and device-list refreshes read it from other threads.
	 */
	private volatile boolean isCapturing = false;

	/**
	 * One manager is shared by all devices: init creates it lazily, shutdown disconnects it but
	 * keeps the object, and unplugInternal drops the reference.
	 */
	private NXTSensorManager nxtSensorManager = null;

	private final class NDMJalvaRelDevice extends NDMDevice {

		private final UsbDevice device;
		private final int deviceId;
		private final int vendorId;
		private final int productId;
		private final String model;

		private int imageWidth;
		private int imageHeight;
		private float imageResolution;

		/**
		 * Holds the pParam of the latest capture; cancel compares against it to decide whether a
		 * request targets that capture.
		 */
		private Pointer pCaptureParam;

		private String serialNumber;

		/**
		 * Monitor held for the whole of a capture; cancel locks it to block until the capture
		 * ends.
		 */
		private Object captureEvent;

		/**
		 * Polled on each pass of the capture loop; set by cancel and reset once the capture has
		 * released the monitor.
		 */
		private volatile boolean cancelCapturing;

		NDMJalvaRelDevice(UsbDevice device) {
			this.device = device;

			deviceId = device.getDeviceId();
			vendorId = device.getVendorId();
			productId = device.getProductId();
			model = getDeviceModelInternal(device.getProductId());
			imageWidth = 180;
			imageHeight = 256;
			imageResolution = NDM_JALVAREL_SENSOR_RESOLUTION;

			captureEvent = new Object();

			// Stays empty until a capture reaches a final status while the sensor is still
			// connected.
			serialNumber = "";
		}
	}

	private static String getDeviceModelInternal(int productId) {
		switch (productId) {
			case 0x1010:
				return "1010U";
			case 0x2020:
				return "2020U";
			default:
				return "Unknown model";
		}
	}

	/**
	 * A device qualifies only when the vendor ID matches and the product ID is one of the two
	 * models known to getDeviceModelInternal.
	 */
	private static boolean isDeviceSupported(int vid, int productId) {
		return (vid == 0x298D) && ((productId == 0x1010) || (productId == 0x2020));
	}

	/**
	 * The device argument is only null-checked; the connection belongs to the shared manager,
	 * which is built from the NCore context on first use and reconnected when not connected.
	 */
	private void init(NDMJalvaRelDevice device) {
		if (device == null) {
			throw new NullPointerException("device");
		}

		if (nxtSensorManager == null) {
			nxtSensorManager = new NXTSensorManager(NCore.getContext());
		}

		if (!nxtSensorManager.isConnected()) {
			nxtSensorManager.connect();
		}
	}

	/**
	 * Leaves nxtSensorManager set, so the next init reuses the same object and calls connect
	 * again.
	 */
	private void shutdown(NDMJalvaRelDevice device) {
		if (device == null) {
			throw new NullPointerException("device");
		}

		if (nxtSensorManager != null) {
			nxtSensorManager.unregReceiver();
			nxtSensorManager.terminateConnection();
		}
	}

	// Copies the sensor data into the image buffer, rotating it so that sensor rows become image columns.
	private static void fillData(NXTResponseFingerPrint nxtResponseFingerPrint, byte[] nData) {
		if (nxtResponseFingerPrint == null) {
			throw new NullPointerException("nxtResponseFingerPrint");
		}

		if (nData == null) {
			throw new NullPointerException("nData");
		}

		byte[][] nxtFingerData = nxtResponseFingerPrint.getFingerprintData();

		if (nxtFingerData.length != NDM_JALVAREL_SENSOR_WIDTH) {
			throw new IllegalArgumentException("Sensor dimmensions does not match image dimmensions");
		}

		// Only the first sample row's length is checked; the later rows are assumed to be equally
		// long.
		if (nxtFingerData[0].length != NDM_JALVAREL_SENSOR_HEIGHT) {
			throw new IllegalArgumentException("Sensor dimmensions does not match image dimmensions");
		}

		// With the checks above this requires nData to hold 180 * 256 = 46080 bytes.
		if ((nxtFingerData.length * nxtFingerData[0].length) != nData.length) {
			throw new IllegalArgumentException("Sensor dimmensions does not match image dimmensions");
		}

		// Image pixel at row r and column c receives sensor sample [c][255 - r]. For example,
		// indices 0 to 179 form image row 0, taken from sensor column 255, and index 180 starts
		// image row 1 from sensor column 254.
		int index = 0;
		for (int column = NDM_JALVAREL_SENSOR_HEIGHT - 1; column >= 0; --column) {
			for (int row = 0; row < NDM_JALVAREL_SENSOR_WIDTH; ++row, ++index) {
				nData[index] = nxtFingerData[row][column];
			}
		}
	}

	private NDMJalvaRel() {
		super();
	}

	public static synchronized NModule moduleOf() {
		if (instance == null) {
			instance = new NDMJalvaRel();
		}
		return instance.getModule();
	}

	/**
	 * Wraps the sensor error in an ExternalException with code -90, stores it as the last error
	 * and passes the returned code to NResult.check.
	 */
	private static void check(NXTException exception) {
		String msg = exception.getMessage();
		int err = NError.setLast(new ExternalException(-90, 0, msg, exception));
		NResult.check(err);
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
	protected int getComponentVersionMajor() {
		return COMPONENT_VERSION_MAJOR;
	}

	@Override
	protected int getComponentVersionMinor() {
		return COMPONENT_VERSION_MINOR;
	}

	@Override
	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	protected void plugInternal(String parameters) {
		// Plugging fails without an Android context or below API level 19; otherwise the device
		// list is built right away.
		if (NCore.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}

		if (Build.VERSION.SDK_INT < 19) {
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API 19");
		}

		updateDeviceList();
	}

	@Override
	protected void unplugInternal() {
		// Only drops the reference; any open connection is closed in free through shutdown, not
		// here.
		nxtSensorManager = null;
	}

	@Override
	public List<NDMDevice> updateDeviceListInternal() {
		List<NDMDevice> deviceList = new ArrayList<NDMDevice>();

		// While a capture runs, the current list is returned unchanged so the device object in use
		// is not rebuilt during enumeration.
		if (isCapturing) {
			deviceList = getDevices();
		} else {
			// Get the device list
			UsbManager usbManager = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);
			HashMap<String, UsbDevice> devices = usbManager.getDeviceList();

			for (UsbDevice usbDevice : devices.values()) {
				if (isDeviceSupported(usbDevice.getVendorId(), usbDevice.getProductId())) {
					boolean isNewDevice = true;

					// Check if the usbDevice is already added.
					for (NDMDevice ndmDevice : getDevices()) {
						if (ndmDevice instanceof NDMJalvaRelDevice) {
							if (((NDMJalvaRelDevice) ndmDevice).deviceId == usbDevice.getDeviceId()) {
								isNewDevice = false;
								deviceList.add(ndmDevice);
								break;
							}
						}
					}

					if (isNewDevice) {
						deviceList.add(new NDMJalvaRelDevice(usbDevice));
					}
				}
			}
		}
		return deviceList;
	}

	@Override
	protected void free(NDMDevice value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		NDMJalvaRelDevice nDevice = (NDMJalvaRelDevice) value;

		// A capture that is still registered is cancelled before the connection is shut down.
		if (nDevice.pCaptureParam != null) {
			cancel(nDevice, nDevice.pCaptureParam);
		}
		shutdown(nDevice);
	}

	@Override
	public String getDeviceDisplayName(Pointer device) {
		NDMJalvaRelDevice ndmDevice = NDMJalvaRelDevice.fromHandle(device, NDMJalvaRelDevice.class);
		return String.format("%s %s", NDM_JALVAREL_MAKE, ndmDevice.model);
	}

	@Override
	public String getDeviceId(Pointer device) {
		NDMJalvaRelDevice ndmDevice = NDMJalvaRelDevice.fromHandle(device, NDMJalvaRelDevice.class);
		// Yields the make, the model name from getDeviceModelInternal and the USB device ID, such
		// as "<make> 2020U #1003".
		return String.format("%s %s #%d", NDM_JALVAREL_MAKE, ndmDevice.model, ndmDevice.deviceId);
	}

	@Override
	public String getDeviceMake(Pointer device) {
		return NDM_JALVAREL_MAKE;
	}

	@Override
	public String getDeviceModel(Pointer device) {
		NDMJalvaRelDevice ndmDevice = NDMJalvaRelDevice.fromHandle(device, NDMJalvaRelDevice.class);
		return ndmDevice.model;
	}

	@Override
	public String getDeviceSerialNumber(Pointer device) {
		NDMJalvaRelDevice ndmDevice = NDMJalvaRelDevice.fromHandle(device, NDMJalvaRelDevice.class);
		return ndmDevice.serialNumber;
	}

	@Override
	public int getBiometricDeviceProductId(Pointer biometricDevice) {
		NDMJalvaRelDevice ndmDevice = NDMJalvaRelDevice.fromHandle(biometricDevice, NDMJalvaRelDevice.class);
		return ndmDevice.productId;
	}

	@Override
	public int getBiometricDeviceVendorId(Pointer biometricDevice) {
		NDMJalvaRelDevice ndmDevice = NDMJalvaRelDevice.fromHandle(biometricDevice, NDMJalvaRelDevice.class);
		return ndmDevice.vendorId;
	}

	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer biometricDevice) {
		return EnumSet.of(NBiometricType.FINGER);
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer device) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	public NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer device) {
		return new NFImpressionType[] {NFImpressionType.LIVE_SCAN_PLAIN};
	}

	@Override
	public void cancelBiometricDevice(Pointer device, Pointer pParam) {
		NDMJalvaRelDevice ndmDevice = NDMJalvaRelDevice.fromHandle(device, NDMJalvaRelDevice.class);
		cancel(ndmDevice, pParam);
	}

	private void cancel(NDMJalvaRelDevice ndmDevice, Pointer pParam) {
		if (ndmDevice == null) {
			throw new NullPointerException("device");
		}

		if (pParam == null) {
			throw new NullPointerException("pParam");
		}

		// Only the running capture can be cancelled, and only when the same pParam is passed. The
		// flag is cleared after the lock is taken so that the next capture does not stop at once.
		if (isCapturing && pParam.equals(ndmDevice.pCaptureParam)) {
			ndmDevice.cancelCapturing = true;
			// Waits until the running capture has finished before clearing the flag
			synchronized (ndmDevice.captureEvent) {
				ndmDevice.cancelCapturing = false;
			}
		}
	}

	@Override
	public NBiometricStatus captureFScanner(Pointer device, NObject parent, NFImpressionType impressionType, NFPosition positionHint,
			NFPosition[] fingers, boolean forceProcessing, int captureOptions, NFAttributes[] fingerAttributes, NImage[] fingerImages, int timeout,
			NDMInterfaceV1.FScannerPreview preview, Pointer pParam) {

		NDMJalvaRelDevice ndmDevice = NDMJalvaRelDevice.fromHandle(device, NDMJalvaRelDevice.class);

		NImage image = null;
		NBiometricStatus status = NBiometricStatus.NONE;

		NImage img = null;

		// Only automatic capture is supported.
		if (!forceProcessing) {
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");
		}

		// Checked before taking the monitor, so a second caller fails at once instead of waiting.
		if (isCapturing) {
			throw new IllegalStateException("Scanner is already capturing");
		}

		synchronized (ndmDevice.captureEvent) {
			isCapturing = true;
			ndmDevice.pCaptureParam = pParam;

			try {
				init(ndmDevice);

				// The same array backs the image, so each fillData call updates the image in
				// place; it starts as 0xFF in every byte until the first readout.
				byte[] nData = new byte[ndmDevice.imageWidth * ndmDevice.imageHeight];
				Arrays.fill(nData, (byte) 0xFF);

				img = NImage.getWrapper(NPixelFormat.GRAYSCALE_8U, ndmDevice.imageWidth, ndmDevice.imageHeight, ndmDevice.imageWidth, NBuffer.fromArray(nData));
				img.setHorzResolution(ndmDevice.imageResolution);
				img.setVertResolution(ndmDevice.imageResolution);

				// Repeats readouts until the status is final; a non-final status from the preview
				// callback triggers another readout.
				while (true) {
					if (ndmDevice.cancelCapturing) {
						status = NBiometricStatus.CANCELED;
					} else {
						if (!nxtSensorManager.isConnected()) {
							TimeUnit.MILLISECONDS.sleep(100);
							continue;
						}

						if (!nxtSensorManager.isFingerPresent()) {
							TimeUnit.MILLISECONDS.sleep(100);
							continue;
						}

						NXTResponseFingerPrint pResponseFingerPrint = nxtSensorManager.startCapture(NXTSensorConstants.SensorReadoutType.FULL);
						fillData(pResponseFingerPrint, nData);

						status = NBiometricStatus.OK;
						// The preview callback decides the final status, for example accepting OK
						// or asking for another readout.
						status = preview.preview(ndmDevice, parent, img, status, pParam);
					}

					if (status.isFinal()) {
						if (nxtSensorManager.isConnected()) {
							ndmDevice.serialNumber = nxtSensorManager.getAttributes().getSerialNoM0().toString();
						}
						break;
					}
				}
			} catch (NXTException nxtException) {
				// Status keeps the value from the last completed pass, so an error in the first
				// readout leaves it NONE.
				check(nxtException);
			} catch (InterruptedException interruptedException) {
				Log.w(TAG, "Thread was interrupted while waiting for scanner or finger.", interruptedException);
			} finally {
				// The image is handed out only on OK, with an extra reference for the caller; in
				// every other case fingerImages[0] is set to null.
				if (status == NBiometricStatus.OK) {
					NObject.ref(img.getHandle());
					image = img;
				}

				fingerImages[0] = image;

				// The connection is closed after each capture, so every capture reconnects through
				// init.
				shutdown(ndmDevice);

				isCapturing = false;
			}
		}
		return status;
	}
}
