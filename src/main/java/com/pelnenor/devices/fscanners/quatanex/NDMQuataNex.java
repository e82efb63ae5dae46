/*
 * Plugs a Bluetooth fingerprint scanner into the device-manager framework as a single module
 * instance. plugInternal checks the Android context, API level and Bluetooth permission and
 * creates the device list. connectToDevice reads Mac, Id and DisplayName from a parameter bag,
 * opens the scanner through the vendor SDK and registers the resulting NDMQuataNexDevice.
 * captureFScanner powers the sensor and repeats scans through the preview callback, while
 * disconnectFromDevice and free unregister the device and power it down. Capture and cancel
 * coordinate through each device's isCapturing and cancelCapturing flags and its captureEvent
 * monitor.
 */
package com.pelnenor.devices.fscanners.quatanex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import com.pelnenor.beans.NCustomParameterDescriptor;
import com.pelnenor.beans.NParameterBag;
import com.pelnenor.beans.NParameterDescriptor;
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
import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NValue;
import com.pelnenor.util.NPropertyBag;
import com.quatanex.btsdk.FingerImage;
import com.quatanex.btsdk.SmufsBTDevice;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NDMQuataNex extends NDMModuleV1Impl {

	private static final String TAG = "NDMQuatanex";

	private static final boolean DEBUG = false;

	private static final String MODULE_NAME = "NdmQuatanex";
	private static final String MODULE_COPYRIGHT_YEARS = "2015-2018";
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;
	private static final int COMPONENT_VERSION_MAJOR = 10;
	private static final int COMPONENT_VERSION_MINOR = 0;
	private static final String PLUGIN_NAME = "Quatanex";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";

	/**
	 * Times in milliseconds for Thread.sleep: a sensor that takes 1.7 s to power up makes
	 * warmUpScanner sleep 1500 ms, then poll in two or three 100 ms cycles.
	 */
	private static final int POWER_UP_TIME = 1500;
	private static final int POWER_UP_RECHECK_CYCLE = 100;
	/**
	 * Passed as the timeout of every getFingerScan call; a scan that times out leaves the status
	 * at OBJECT_NOT_FOUND for the preview.
	 */
	private static final int FINGER_SCAN_TIMEOUT = 2000;

	/**
	 * Set as both horizontal and vertical resolution on every captured image.
	 */
	private static final float IMAGE_RESOLUTION = 508f;

	/**
	 * Created lazily by moduleOf; the private constructor keeps this the only instance.
	 */
	private static NDMQuataNex instance;
	/**
	 * Replaced by a new list on every call to getConnectToDeviceParametersInternal, so it holds
	 * only the latest one.
	 */
	private static List<NParameterDescriptor> connectToDeviceParameters;

	private static final String NDM_QUATANEX_MAKE = "Quatanex";
	/**
	 * Null until plugInternal runs and again after unplugInternal; connect and disconnect add and
	 * remove here, and updateDeviceListInternal hands out this same list.
	 */
	private List<NDMDevice> ndmQuataNexDevices = null;

	private NDMQuataNex() {
		// Cannot be created
	}

	/**
	 * Sets the flag that the capture loop and the warm-up poll check, then blocks on captureEvent,
	 * which captureFScanner holds for the whole capture. It therefore returns only after that
	 * capture has ended, and then clears the flag for the next capture. It does nothing unless the
	 * given capture parameter matches the running capture.
	 */
	private void cancel(NDMQuataNexDevice dev, Pointer pCaptureParam) {
		if (dev.isCapturing && pCaptureParam.equals(dev.pCaptureParam)) {
			dev.cancelCapturing = true;
			synchronized (dev.captureEvent) {
				dev.cancelCapturing = false;
			}
		}
	}

	/**
	 * Records the exception as the last error and passes that result to NResult.check.
	 */
	private static void check(Exception e) {
		NResult.check(NError.setLast(e));
	}

	/**
	 * Builds a descriptor from the native type and minimum value of a Java class; the temporary
	 * NType and NValue are disposed in finally once the descriptor is built.
	 */
	private static <T> NParameterDescriptor createDeviceCreateParameter(String name, Class<T> cls,
			EnumSet<NAttribute> attributes, T min, Map<String, T> values) {
		if (name == null)
			throw new NullPointerException("name");
		if (cls == null)
			throw new NullPointerException("cls");

		NType nType = NType.toNativeType(cls, attributes, false);
		try {
			NValue nMin = NValue.fromClass(cls, min, attributes);
			try {
				Map.Entry<String, Object>[] nValues = null;
				if (values != null) {
					Map<String, NValue> items = new HashMap<String, NValue>();
					for (Map.Entry<String, T> e : values.entrySet()) {
						items.put(name, NValue.fromClass(cls, e.getValue(), attributes));
					}
					nValues = items.entrySet().toArray(new Map.Entry[items.size()]);
				}
				return new NCustomParameterDescriptor(name, nType, attributes, null, nMin, null, null, nValues, null);
			} finally {
				if (nMin != null) nMin.dispose();
			}
		} finally {
			nType.dispose();
		}
	}

	/**
	 * Builds a fresh list on each call: Mac is required, while Id and DisplayName are optional;
	 * all are strings with no minimum and no value set.
	 */
	private static List<NParameterDescriptor> getConnectToDeviceParametersInternal() {
		connectToDeviceParameters = new ArrayList<NParameterDescriptor>();
		connectToDeviceParameters.add(createDeviceCreateParameter("Mac", String.class, EnumSet.noneOf(NAttribute.class), null, (Map<String, String>)null));
		connectToDeviceParameters.add(createDeviceCreateParameter("Id", String.class, EnumSet.of(NAttribute.OPTIONAL), null, (Map<String, String>)null));
		connectToDeviceParameters.add(createDeviceCreateParameter("DisplayName", String.class, EnumSet.of(NAttribute.OPTIONAL), null, (Map<String, String>)null));
		return connectToDeviceParameters;
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized NModule moduleOf() {
		if (instance == null) instance = new NDMQuataNex();
		return instance.getModule();
	}

	private void warmUpScanner(NDMQuataNexDevice dev) {
		if (dev == null) {
			throw new IllegalArgumentException("NDMQuataNexDevice is null");
		}
		if (dev.device == null) {
			throw new IllegalArgumentException("SmufsBTDevice is not set");
		}
		// If the sensor is already powered, this returns at once. Otherwise it waits
		// POWER_UP_TIME, then polls every POWER_UP_RECHECK_CYCLE until the sensor reports powered
		// or the capture is cancelled. An interrupt is logged and ends the wait early.
		if (!dev.device.getProperties().isSensorPowered) {
			try {
				dev.device.StartSensorPower();
				Thread.sleep(POWER_UP_TIME);
				while(!dev.device.getProperties().isSensorPowered && !dev.cancelCapturing) {
					Thread.sleep(POWER_UP_RECHECK_CYCLE);
				}
			} catch (InterruptedException e) {
				Log.i(TAG, e.toString(), e);
			}
		}
	}

	@Override
	public void cancelBiometricDevice(Pointer pBiometricParam, Pointer pCaptureParam) {
		NDMQuataNexDevice dev = (NDMQuataNexDevice)NDMQuataNexDevice.fromHandle(pBiometricParam, NDMQuataNexDevice.class);
		cancel(dev, pCaptureParam);
	}

	@Override
	public NBiometricStatus captureFScanner(Pointer pBiometricParam, NObject nBiometric, NFImpressionType impressionType, NFPosition fPosition, NFPosition[] finalPositions, boolean automatic, int quality, NFAttributes[] pAttributes, NImage[] ppImages, int length, NDMInterfaceV1.FScannerPreview preview, Pointer pCaptureParam) {
		final NDMQuataNexDevice dev = (NDMQuataNexDevice)NDMQuataNexDevice.fromHandle(pBiometricParam, NDMQuataNexDevice.class);

		NBiometricStatus status = NBiometricStatus.NONE;
		NImage image = null;

		// This check comes before the monitor is taken, so an unsupported call never marks the
		// device as busy.
		if (!automatic) {
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");
		}

		if (dev.isCapturing) {
			throw new IllegalStateException("Scanner is already capturing");
		}

		// Held for the whole capture; cancel blocks on this monitor, which is how it learns that
		// the capture is over.
		synchronized (dev.captureEvent) {
			nBiometric.setProperty("Fingers.CheckDetectObjectsCleared", false);

			try {
				dev.isCapturing = true;
				// Stored so that cancel can match a cancel request against this capture.
				dev.pCaptureParam = pCaptureParam;

				warmUpScanner(dev);

				// 256 x 360 bytes of 0xFF form an all-white 8-bit frame, shown in the first
				// preview before any scan exists.
				byte[] imageData = new byte[256 * 360];
				Arrays.fill(imageData, (byte)0xFF);

				image = NImage.fromData(NPixelFormat.GRAYSCALE_8U, 256, 360, 256, 256, ByteBuffer.wrap(imageData));

				// The first preview call receives status NONE.
				status = preview.preview(dev, nBiometric, image, status, pCaptureParam);

				// Each pass either reports CANCELED or runs one scan and previews its result; the
				// loop repeats while the status returned by the preview is not final.
				do {
					if (dev.cancelCapturing) {
						status = NBiometricStatus.CANCELED;
					} else {
						status = NBiometricStatus.OBJECT_NOT_FOUND;

						FingerImage img = null;
						img = dev.device.getFingerScan(false, FINGER_SCAN_TIMEOUT, null);
						if (img.capture_Status == FingerImage.ImageCaptureStatus.IMAGE_CAPTURED) {
							status = NBiometricStatus.OK;

							// Replaces the placeholder, so the OK preview and the returned image
							// both show the real scan.
							image = NImage.fromBitmap(img.getBitmapImage());
							image.setHorzResolution(IMAGE_RESOLUTION);
							image.setVertResolution(IMAGE_RESOLUTION);
						} else if (img.capture_Status == FingerImage.ImageCaptureStatus.FINGERIMAGE_TIMEDOUT) {
							// Do nothing, status is OBJECT_NOT_FOUND
						} else {
							// Any other capture status is an error
							throw new QuataNexException(img.capture_Status.name());
						}

						status = preview.preview(dev, nBiometric, image, status, pCaptureParam);
					}
				} while (!status.isFinal());
			} catch (QuataNexException e) {
				Log.e(TAG, e.getMessage(), e);
				check(e);
			} finally {
				// Only an OK status hands out an image; a reference is added to its handle before
				// it is stored in ppImages[0].
				if (status == NBiometricStatus.OK) {
					NObject.ref(image.getHandle());
					ppImages[0] = image;
				} else {
					ppImages[0] = null;
				}

				// Cleared on every path, including exceptions, so a later capture is not refused
				// as already running.
				dev.isCapturing = false;
			}
		}
		return status;
	}

	@Override
	public NDMDevice connectToDevice(NPropertyBag parameters, Pointer pConnectParam) {
		// Starts from the descriptor list, so Mac, Id and DisplayName are known, then applies the
		// caller's properties over it.
		final NParameterBag parameterBag = new NParameterBag(getConnectToDeviceParameters());

		parameterBag.apply(parameters, true);
		NDMQuataNexDevice dev = null;
		boolean error = true;
		try {
			final String mac = (String)parameterBag.get("Mac");
			final String id = (String)parameterBag.get("Id");
			final String displayName = (String)parameterBag.get("DisplayName");

			if (mac == null || mac.isEmpty()) {
				throw new IllegalArgumentException("mac is not specified in the parameters");
			}

			dev = new NDMQuataNexDevice();

			dev.mac = mac;
			dev.id = id;
			dev.displayName = displayName;
			dev.pConnectParam = pConnectParam;

			// Discovery is cancelled before connecting; the MAC is resolved to a BluetoothDevice,
			// whose name is what the SDK initialize call takes.
			final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			adapter.cancelDiscovery();

			final BluetoothDevice btDevice = adapter.getRemoteDevice(dev.mac);
			dev.device = SmufsBTDevice.initialize(btDevice.getName(), null, null);

			// A null handle means the SDK could not connect; its connection error name becomes the
			// exception message.
			if (dev.device == null) {
				throw new QuataNexException(SmufsBTDevice.getConnectionError().name());
			}
			// From here on the finally block keeps the device; any exception before this line
			// makes free release it.
			error = false;
			dev.serialNumber = dev.device.getProperties().ProductSerialNumber;

			// Recorded both in this module's list and in the framework's device registry.
			ndmQuataNexDevices.add(dev);
			addDevice(dev);
			return dev;
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.getMessage(), e);
			check(e);
		} catch (QuataNexException e) {
			Log.e(TAG, e.getMessage(), e);
			check(e);
		} finally {
			if (error && dev != null) {
				free(dev);
			}
		}
		return dev;
	}

	@Override
	public void disconnectFromDevice(Pointer pBiometricParam, Pointer pConnectParam) {
		NDMQuataNexDevice dev = (NDMQuataNexDevice) NDMQuataNexDevice.fromHandle(pBiometricParam, NDMQuataNexDevice.class);

		// If fromHandle yields null, nothing happens.
		if (dev != null) {
			// Refuses a device opened under a different connect parameter; otherwise it is lost,
			// unregistered, dropped from the list and freed, in that order.
			if (!pConnectParam.equals(dev.pConnectParam)) {
				throw new IllegalArgumentException("Can not disconnect from the specified device");
			}
			loseDevice(dev);
			removeDevice(dev);
			ndmQuataNexDevices.remove(dev);
			free(dev);
		}
	}

	@Override
	protected void free(NDMDevice ndmDevice) {
		if (ndmDevice == null)
			throw new NullPointerException("value");
		final NDMQuataNexDevice dev = (NDMQuataNexDevice) ndmDevice;

		// A capture still running is cancelled first, and cancel waits for it to leave
		// captureEvent, so the sensor is not powered off in the middle of a scan.
		cancel(dev, dev.pCaptureParam);
		if (dev != null && dev.device != null) {
			if (dev.device.getProperties().isSensorPowered) {
				dev.device.CloseSensorPower();
			}
		}
	}

	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pHandle) {
		return EnumSet.of(NBiometricType.FINGER);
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
	public NParameterDescriptor[] getConnectToDeviceParameters() {
		List<NParameterDescriptor> parameters = getConnectToDeviceParametersInternal();
		return parameters.toArray(new NParameterDescriptor[parameters.size()]);
	}

	@Override
	public String getDeviceDisplayName(Pointer pointer) {
		NDMQuataNexDevice dev = (NDMQuataNexDevice)NDMDevice.fromHandle(pointer, NDMQuataNexDevice.class);

		// A null displayName still yields the make with a trailing space, e.g. "Quatanex ".
		// getDeviceId below formats the same way.
		return String.format("%s %s", NDM_QUATANEX_MAKE, dev.displayName == null ? "" : dev.displayName);
	}

	@Override
	public String getDeviceId(Pointer pointer) {
		NDMQuataNexDevice dev = (NDMQuataNexDevice)NDMDevice.fromHandle(pointer, NDMQuataNexDevice.class);

		return String.format("%s %s", NDM_QUATANEX_MAKE, dev.id == null ? "" : dev.id);
	}

	@Override
	public String getDeviceMake(Pointer pointer) {
		return NDM_QUATANEX_MAKE;
	}

	@Override
	public String getDeviceSerialNumber(Pointer pointer) {
		NDMQuataNexDevice dev = (NDMQuataNexDevice)NDMDevice.fromHandle(pointer, NDMQuataNexDevice.class);

		// Empty string until connectToDevice reads ProductSerialNumber from the SDK.
		return dev.serialNumber;
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer pointer) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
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
	public boolean isConnectToDeviceSupported() {
		return true;
	}

	@Override
	protected void plugInternal(String components) {
		// Runs before any device work: needs an Android context, API level KITKAT or above, and
		// the BLUETOOTH permission.
		if (NCore.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API " + Build.VERSION_CODES.KITKAT);
		}

		NCore.checkPermission(android.Manifest.permission.BLUETOOTH);

		// The list must exist before updateDeviceList, which reads it through
		// updateDeviceListInternal.
		ndmQuataNexDevices = new ArrayList<NDMDevice>();

		updateDeviceList();
	}

	@Override
	protected void unplugInternal() {
		// Disposes every device still connected; the list then stays null until plugInternal runs
		// again.
		for (NDMDevice dev : ndmQuataNexDevices) {
			dev.dispose();
		}

		ndmQuataNexDevices = null;
	}

	@Override
	protected List<NDMDevice> updateDeviceListInternal() {
		return ndmQuataNexDevices;
	}
}
