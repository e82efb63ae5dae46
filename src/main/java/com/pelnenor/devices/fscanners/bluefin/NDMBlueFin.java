/*
 * Plugs a Bluetooth fingerprint scanner into the device-manager module framework. A lazily created
 * singleton module reports fixed version and plugin data, lists bonded Bluetooth devices that
 * BlueFinConnection recognises, and answers per-device callbacks by turning native handles back
 * into NDMBlueFinDevice wrappers. Capture opens one shared connection on demand and polls the
 * scanner for a finger every four seconds. It passes a fixed-size grayscale image through the
 * preview callback until the callback returns a final status, then closes the connection. The
 * connection and the isCapturing flag belong to the module, so all devices share them, and
 * cancellation works through a per-device flag that the capture loop checks.
 */
package com.pelnenor.devices.fscanners.bluefin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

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
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Instances are created only through moduleOf, since the constructor is private.
 */
public final class NDMBlueFin extends NDMModuleV1Impl {

	private static final String TAG = NDMBlueFin.class.getSimpleName();

	// ===========================================================
	// Private static fields
	// ===========================================================
	private static final int COMPONENT_VERSION_MAJOR = 10;
	private static final int COMPONENT_VERSION_MINOR = 0;
	private static final String MODULE_NAME = "NdmBlueFin";
	private static final int MODULE_VERSION_REVISION = 0;
	private static final int MODULE_VERSION_BUILD = 0;
	private static final String MODULE_COPYRIGHT_YEARS = "2013-2018";
	private static final String PLUGIN_NAME = "BlueFin";
	private static final String NDM_BLUEFIN_MAKE = PLUGIN_NAME;
	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";

	// ===========================================================
	// Private static fields
	// ===========================================================
	private static NDMBlueFin instance = null;

	// ===========================================================
	// Private fields
	// ===========================================================
	private BlueFinConnection connection;
	/**
	 * Volatile because the device-list refresh and cancel read it on threads other than the one
	 * running captureFScanner; it is set at capture start and cleared in finishCapture.
	 */
	private volatile boolean isCapturing;

	// ===========================================================
	// Private class field
	// ===========================================================

	private final class NDMBlueFinDevice extends NDMDevice {

		private final BluetoothDevice device;
		/**
		 * Checked at the top of every poll iteration; cancel sets it and clears it again once it
		 * gets the captureEvent monitor.
		 */
		private volatile boolean cancelCapturing;
		/**
		 * Held by captureFScanner for the whole capture, so a cancel that synchronizes on it waits
		 * until the capture has ended.
		 */
		private Object captureEvent;
		/**
		 * Identifies the capture now running; cancel acts only when its caller passes an equal
		 * pointer.
		 */
		private Pointer pCaptureParam;
		/**
		 * Empty until a capture leaves its poll loop with the connection still open.
		 */
		private String serialNumber;

		NDMBlueFinDevice(BluetoothDevice device) {
			super();
			this.device = device;
			captureEvent = new Object();
			serialNumber = "";
		}
	}

	// ===========================================================
	// Private constructor
	// ===========================================================

	private NDMBlueFin() {
		super();
	}

	// ===========================================================
	// Public static methods
	// ===========================================================

	public static synchronized NModule moduleOf() {
		// Lazy creation guarded by the class lock, so concurrent first calls share one module.
		if (instance == null) {
			instance = new NDMBlueFin();
		}
		return instance.getModule();
	}

	// ===========================================================
	// Private methods
	// ===========================================================

	private void finishCapture(NDMBlueFinDevice device) {
		if (device == null) {
			throw new NullPointerException("device");
		}
		// Dropping the connection makes the next init open a new one for whichever device captures
		// next.
		if (connection != null) {
			connection.close();
			connection = null;
		}
		isCapturing = false;
	}

	private void init(NDMBlueFinDevice device) throws IOException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		if (connection == null) {
			// Discovery is stopped before connecting because an ongoing Bluetooth scan slows
			// connection setup.
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			connection = new BlueFinConnection(device.device);
		}
	}

	// ===========================================================
	// Protected methods
	// ===========================================================

	@Override
	protected int getComponentVersionMinor() {
		return COMPONENT_VERSION_MINOR;
	}

	@Override
	protected int getComponentVersionMajor() {
		return COMPONENT_VERSION_MAJOR;
	}

	@Override
	protected String getModuleName() {
		return MODULE_NAME;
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
	protected String getModuleCopyrightYears() {
		return MODULE_COPYRIGHT_YEARS;
	}

	@Override
	protected String getPluginName() {
		return PLUGIN_NAME;
	}

	@Override
	protected String getPluginComponentCategory() {
		return PLUGIN_COMPONENT_CATEGORY;
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	@Override
	protected void plugInternal(String pluginsDir) {
		// Context, API level and adapter are checked before the permission check and the first
		// device-list refresh, so plugging fails early on unsupported hosts.
		if (NCore.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API " + Build.VERSION_CODES.KITKAT);
		}
		if (BluetoothAdapter.getDefaultAdapter() == null) {
			throw new UnsupportedOperationException("Device does not have bluetooth module");
		}
		NCore.checkPermission(android.Manifest.permission.BLUETOOTH);
		updateDeviceList();
	}

	@Override
	protected void unplugInternal() {
	}

	@Override
	public List<NDMDevice> updateDeviceListInternal() {
		List<NDMDevice> deviceList = new ArrayList<>();
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// With Bluetooth off an empty list is returned, dropping all devices.
		if (bluetoothAdapter.isEnabled()) {
			// During a capture the current list is kept as is, so the device in use is not
			// replaced.
			if (isCapturing) {
				return getDevices();
			}
			Set<BluetoothDevice> bondedDeviceList = bluetoothAdapter.getBondedDevices();
			if (bondedDeviceList != null) {
				for (BluetoothDevice device : bondedDeviceList) {
					if (BlueFinConnection.isBlueFin(device)) {
						NDMDevice fsDevice = null;
						// An existing wrapper for the same BluetoothDevice is reused, so its
						// native handle and serial number survive the refresh; only newly bonded
						// scanners get new wrappers.
						for (NDMDevice tmpDevice : getDevices()) {
							if ((tmpDevice instanceof NDMBlueFinDevice) && device.equals(((NDMBlueFinDevice) tmpDevice).device)) {
								fsDevice = tmpDevice;
								break;
							}
						}
						if (fsDevice != null) {
							deviceList.add(fsDevice);
						} else {
							fsDevice = new NDMBlueFinDevice(device);
							deviceList.add(fsDevice);
						}
					}
				}
			}
		}
		return deviceList;
	}

	// ===========================================================
	// Interface callbacks
	// ===========================================================

	@Override
	public String getDeviceMake(Pointer pDeviceHandle) {
		return NDM_BLUEFIN_MAKE;
	}

	@Override
	public String getDeviceDisplayName(Pointer pDeviceHandle) {
		NDMBlueFinDevice fsDevice = NDMDevice.fromHandle(pDeviceHandle, NDMBlueFinDevice.class);
		return fsDevice.device.getName();
	}

	@Override
	public String getDeviceId(Pointer pDeviceHandle) {
		NDMBlueFinDevice fsDevice = NDMDevice.fromHandle(pDeviceHandle, NDMBlueFinDevice.class);
		// A scanner named "BF" at address 00:11:22:33:44:55 gives "BF 00:11:22:33:44:55".
		return String.format("%s %s", fsDevice.device.getName(), fsDevice.device.getAddress());
	}

	@Override
	public String getDeviceSerialNumber(Pointer pDeviceHandle) {
		NDMBlueFinDevice fsDevice = NDMDevice.fromHandle(pDeviceHandle, NDMBlueFinDevice.class);
		return fsDevice.serialNumber;
	}

	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDeviceHandle) {
		return EnumSet.of(NBiometricType.FINGER);
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer pDeviceHandle) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	public NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer pDeviceHandle) {
		return new NFImpressionType[]{NFImpressionType.LIVE_SCAN_PLAIN};
	}

	private void cancel(NDMBlueFinDevice device, Pointer pCaptureParam) {
		if (isCapturing) {
			// A null or mismatched capture parameter is ignored, as is any call while nothing is
			// capturing.
			if (pCaptureParam != null && pCaptureParam.equals(device.pCaptureParam)) {
				device.cancelCapturing = true;
				// Blocks until captureFScanner releases the monitor, which can take up to one
				// four-second poll pause, then resets the flag for the next capture.
				synchronized (device.captureEvent) {
					device.cancelCapturing = false;
				}
			}
		}
	}

	@Override
	public void cancelBiometricDevice(Pointer pDeviceHandle, Pointer pCaptureParam) {
		NDMBlueFinDevice device = NDMDevice.fromHandle(pDeviceHandle, NDMBlueFinDevice.class);
		cancel(device, pCaptureParam);
	}

	@Override
	public NBiometricStatus captureFScanner(final Pointer pDeviceHandle, NObject biometric, NFImpressionType impression, NFPosition position, NFPosition[] fallbackPositions, boolean forced,
			int captureTimeout, NFAttributes[] attributes, NImage[] images, int segmentFings, NDMInterfaceV1.FScannerPreview callback, Pointer pCaptureParam) {
		NDMBlueFinDevice device = NDMDevice.fromHandle(pDeviceHandle, NDMBlueFinDevice.class);
		NBiometricStatus status = NBiometricStatus.NONE;
		// Only forced capture is supported; the check runs before any state changes.
		if (!forced) {
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");
		}
		if (isCapturing) {
			throw new IllegalStateException("Scanner is already capturing");
		}
		NImage image = null;
		synchronized (device.captureEvent) {
			// Set before the capture starts, whatever its outcome.
			biometric.setProperty("Fingers.CheckDetectObjectsCleared", Boolean.FALSE);
			try {
				isCapturing = true;
				init(device);
				device.pCaptureParam = pCaptureParam;
				// 92160 = 256 × 360, one byte per 8-bit grayscale pixel; every byte starts as
				// 0xFF.
				byte[] data = new byte[92160];
				Arrays.fill(data, (byte) -1);
				image = NImage.getWrapper(NPixelFormat.GRAYSCALE_8U, 256, 360, 256, NBuffer.fromArray(data), 0, 1,
						256, 358);
				// The image is tagged at 508 pixels per inch in both directions.
				image.setHorzResolution(508.0f);
				image.setVertResolution(508.0f);
				// The first preview, with status NONE, happens before the scanner is polled.
				status = callback.preview(device, biometric, image, status, pCaptureParam);
				while (true) {
					// A cancel makes the status CANCELED without calling preview again.
					if (device.cancelCapturing) {
						status = NBiometricStatus.CANCELED;
					} else {
						if (connection.isFingerprintPresent()) {
							connection.capture(data);
							status = NBiometricStatus.OK;
						} else {
							status = NBiometricStatus.OBJECT_NOT_FOUND;
						}
						// The callback may turn OK or OBJECT_NOT_FOUND into another status; only a
						// status it leaves final ends the loop.
						status = callback.preview(device, biometric, image, status, pCaptureParam);
					}
					if (status.isFinal()) {
						break;
					}
					// The interrupt is swallowed, so an interrupted thread just polls again
					// sooner.
					try {
						// poll the scanner again after a pause
						Thread.sleep(4000);
					} catch (InterruptedException e) {
					}
				}
				if (connection != null) {
					// The serial number is zero-padded to eight digits, e.g. 1234 becomes
					// "00001234".
					device.serialNumber = String.format("%08d", connection.getSerialNumber());
				}
			} catch (Exception e) {
				// Any failure, including one from init or the connection, is recorded through
				// NError.setLast and passed to NResult.check; the finally block still runs.
				NResult.check(NError.setLast(e));
			} finally {
				// The image is handed out only on OK, with an extra reference taken for the
				// caller; any other status leaves images[0] null.
				if (status == NBiometricStatus.OK) {
					images[0] = image;
					NObject.ref(image.getHandle());
				} else {
					images[0] = null;
				}
				// Always closes the shared connection and clears isCapturing, even after a
				// failure.
				finishCapture(device);
			}
		}
		return status;
	}

	@Override
	protected void free(NDMDevice device) {
		if (device == null) {
			throw new NullPointerException("value");
		}
		NDMBlueFinDevice fsDevice = (NDMBlueFinDevice) device;
		// Freeing a device cancels any capture started with its stored parameter.
		cancel(fsDevice, fsDevice.pCaptureParam);
	}

	// ===========================================================
	// Getters and Setters
	// ===========================================================

	@Override
	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

}
