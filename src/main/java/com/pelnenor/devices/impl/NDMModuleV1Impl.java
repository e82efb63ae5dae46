/*
 * Base class for device-manager plugin modules that a native host loads through a versioned
 * callback interface. getInterfaceVersions advertises the supported host range and builds the
 * module's own callback table. plugNative stores the host version, the host callback table, the
 * plugin handle and a fresh device list, then hands control to plugInternal. updateDeviceList
 * compares the subclass's current device list with the tracked one and tells the host about each
 * loss, removal and addition, while unplugNative frees every tracked device and clears that shared
 * state. Many capability methods are defaults that return null, false, zero or an empty set, or
 * throw UnsupportedOperationException, for subclasses to override.
 */
package com.pelnenor.devices.impl;

import android.graphics.RectF;

import com.pelnenor.beans.NParameterDescriptor;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NEAttributes;
import com.pelnenor.biometrics.NEPosition;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NCameraStatus;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.NDevices;
import com.pelnenor.devices.beans.NDevicePropertyDescriptor;
import com.pelnenor.devices.impl.jna.NDMHostInterfaceV1Data;
import com.pelnenor.devices.impl.jna.NDMInterfaceV1Data;
import com.pelnenor.images.NImage;
import com.pelnenor.jna.NMemory;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NMediaType;
import com.pelnenor.media.NVideoFormat;
import com.pelnenor.plugins.impl.NPluginModuleImpl;
import com.pelnenor.sound.NSoundBuffer;
import com.pelnenor.util.NPropertyBag;
import com.pelnenor.util.NVersion;
import com.pelnenor.util.NVersionRange;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public abstract class NDMModuleV1Impl extends NPluginModuleImpl implements NDMInterfaceV1 {

	private static final String INTERFACE_TYPE = "NDeviceManager";

	/**
	 * Read once when the class loads, from the native devices module, and reused both for
	 * getComponentCompany and as the prefix of the component name.
	 */
	private static final String COMPONENT_COMPANY = NDevices.nativeModuleOf().getCompany();
	private static final String PLUGIN_COMPONENT_MANAGER = COMPONENT_COMPANY + " Devices";

	/**
	 * Set by plugNative and cleared by unplugNative, so any helper that reads the major version
	 * outside that window fails with a NullPointerException instead of calling the host.
	 */
	private NVersion interfaceVersion;
	private NDMHostInterfaceV1Data hostInterface;
	private Pointer pPlugin;
	private List<NDMDevice> devices;

	/**
	 * Built in getInterfaceVersions and not cleared on unplug; finalize references it so the
	 * native table stays reachable for the object's lifetime.
	 */
	private NDMInterfaceV1Data moduleInterface;

	protected NDMModuleV1Impl() {
	}

	/**
	 * The device goes into the local list before the host is told, and the host result is passed
	 * to NResult.check; only hosts with major version 1 are accepted.
	 */
	protected void addDevice(NDMDevice device) {
		if (interfaceVersion.getMajor() != 1) {
			throw new UnsupportedOperationException();
		}
		devices.add(device);
		NResult.check(hostInterface.addDevice.invoke(device.getHandle(), pPlugin, null));
	}

	@Override
	public boolean canUse(Pointer hDevice) {
		return true;
	}

	@Override
	public void cancelBiometricDevice(Pointer hDevice, Pointer phContext) {
		throw new UnsupportedOperationException();
	}

	@Override
	public NCameraStatus captureCameraStill(Pointer hDevice, Pointer phContext) {
		return null;
	}

	@Override
	public NBiometricStatus captureFScanner(Pointer handle, NObject context, NFImpressionType impressionType,
			NFPosition initialPosition, NFPosition[] acceptablePositions, boolean forceCaptureResult,
			int timeoutInSeconds, NFAttributes[] fpAttributes, NImage[] images, int imageCount,
			FScannerPreview preview, Pointer userData) {
		throw new UnsupportedOperationException();
	}

	@Override
	public NBiometricStatus captureIrisScanner(Pointer handle, NObject context, NEPosition position,
			NEPosition[] acceptablePositions, boolean forceCaptureResult, int timeoutInSeconds,
			NEAttributes[] eyeAttributes, NImage[] images, int imageCount, IntByReference eyesUsed,
			IrisScannerPreview preview, Pointer userData) {
		throw new UnsupportedOperationException();
	}

	@Override
	public NDMDevice connectToDevice(NPropertyBag parameters, Pointer phDevice) throws IOException {
		return null;
	}

	@Override
	public void deviceAdded(Pointer hDevice, Pointer hDriver, Pointer hPluginModule) {
	}

	@Override
	public void deviceLost(Pointer hDevice, Pointer hDriver, Pointer hPluginModule) {
	}

	/**
	 * The host gained this callback in 1.3, so on 1.0 to 1.2 hosts the call does nothing: for
	 * example, version 1.2 skips the block, while 1.3 or 1.4 sends the name. The wrapped name is
	 * disposed in finally, even when the host call or the check throws.
	 */
	protected void devicePropertyChanged(NDMDevice device, String propertyName) {
		if (interfaceVersion.getMajor() != 1) {
			throw new UnsupportedOperationException();
		}
		if (interfaceVersion.getMinor() >= 3) {
			NStringWrapper propertyNameHolder = new NStringWrapper(propertyName);
			try {
				NResult.check(hostInterface.devicePropertyChanged.invoke(device.getHandle(), pPlugin,
						propertyNameHolder.getHandle(), null));
			} finally {
				propertyNameHolder.dispose();
			}
		}
	}

	/**
	 * Incoming notification from the host; the base class ignores it.
	 */
	@Override
	public void devicePropertyChanged(Pointer hDevice, Pointer hDriver, String propertyId, Pointer phPluginModule) {
	}

	@Override
	public void deviceRemoved(Pointer hDevice, Pointer hDriver, Pointer hPluginModule) {
	}

	@Override
	public void disconnectFromDevice(Pointer hDevice, Pointer phDriver) {
	}

	@Override
	public void endBiometricDeviceSequence(Pointer hDevice, Pointer phContext) {
	}


	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Keeps the native interface structures reachable until finalization.
		moduleInterface.getClass();
		hostInterface.getClass();
	}

	@Override
	public NCameraStatus focusCamera(Pointer hDevice, Pointer phContext) {
		return null;
	}

	/**
	 * Called by updateDeviceList for each device that vanished, and by unplugNative for each
	 * device still tracked at unplug.
	 */
	protected abstract void free(NDMDevice device);

	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer hDevice) {
		return null;
	}

	@Override
	public int getBiometricDeviceProductId(Pointer hDevice) {
		return 0;
	}

	@Override
	public boolean getBiometricDeviceSpoofDetection(Pointer hDevice) {
		return false;
	}

	@Override
	public int getBiometricDeviceVendorId(Pointer hDevice) {
		return 0;
	}

	@Override
	public NVideoFormat getCameraCurrentStillFormat(Pointer hDevice) {
		return null;
	}

	@Override
	public RectF getCameraFocusRegion(Pointer hDevice) {
		return null;
	}

	@Override
	public NImage getCameraFrame(Pointer hDevice, Pointer phCapturingContext) {
		throw new UnsupportedOperationException();
	}

	@Override
	public NVideoFormat[] getCameraStillFormats(Pointer hDevice) {
		return null;
	}

	@Override
	public NMediaFormat getCaptureDeviceCurrentFormat(Pointer hDevice) {
		return null;
	}

	@Override
	public NMediaFormat[] getCaptureDeviceFormats(Pointer hDevice) {
		return null;
	}

	@Override
	public NMediaType getCaptureDeviceMediaType(Pointer hDevice) {
		return null;
	}

	@Override
	protected String getComponentCompany() {
		return COMPONENT_COMPANY;
	}

	@Override
	protected String getComponentName() {
		// With a category of "Camera", this gives the company name followed by " Devices Camera
		// Modules".
		StringBuilder sb = new StringBuilder();
		sb.append(PLUGIN_COMPONENT_MANAGER).append(" ").append(getPluginComponentCategory()).append(" Modules");
		return sb.toString();
	}

	@Override
	public NParameterDescriptor[] getConnectToDeviceParameters() {
		return null;
	}

	@Override
	public abstract String getDeviceDisplayName(Pointer hDevice);

	@Override
	public abstract String getDeviceId(Pointer hDevice);

	@Override
	public String getDeviceMake(Pointer hDevice) {
		return null;
	}

	@Override
	public String getDeviceModel(Pointer hDevice) {
		return null;
	}

	@Override
	public AbstractMap.SimpleEntry<Pointer, Pointer> getDeviceParent(Pointer hDevice) {
		return null;
	}

	@Override
	public NDevicePropertyDescriptor[] getDeviceProperties(Pointer hDevice) {
		return null;
	}

	@Override
	public String getDeviceSerialNumber(Pointer hDevice) {
		return null;
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer hDevice) {
		// Empty by default, so the fingerprint-scanner defaults below choose the non-palm values
		// unless a subclass reports PALM_SCANNER.
		return EnumSet.noneOf(NDeviceType.class);
	}

	/**
	 * Returns the live list, not a copy, and it is null outside the plug lifetime.
	 */
	protected List<NDMDevice> getDevices() {
		return devices;
	}

	@Override
	public NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer hDevice) {
		// A palm scanner gets LIVE_SCAN_PALM; any other device type, including the empty default,
		// gets LIVE_SCAN_PLAIN, always as a one-element array.
		NFImpressionType type;
		if (getDeviceType(hDevice).contains(NDeviceType.PALM_SCANNER)) {
			type = NFImpressionType.LIVE_SCAN_PALM;
		} else {
			type = NFImpressionType.LIVE_SCAN_PLAIN;
		}
		return new NFImpressionType[] { type };
	}

	@Override
	public NFPosition[] getFScannerSupportedPositions(Pointer hDevice) {
		NFPosition pos;
		if (getDeviceType(hDevice).contains(NDeviceType.PALM_SCANNER)) {
			pos = NFPosition.UNKNOWN_PALM;
		} else {
			pos = NFPosition.UNKNOWN;
		}
		return new NFPosition[] { pos };
	}

	@Override
	protected String getInterfaceType() {
		return INTERFACE_TYPE;
	}

	@Override
	protected Pointer getInterfaceVersions() {
		// Two pointer-sized slots: the first holds the packed version range 1.0 to 1.4 that this
		// module accepts, and the second points to the module's callback table. The two
		// event-support flags are read only here, when the table is built.
		NMemory mem = new NMemory(Pointer.SIZE * 2);
		mem.setInt(0, (new NVersionRange(new NVersion(1, 0), new NVersion(1, 4))).getValue());
		moduleInterface = new NDMInterfaceV1Data(this, isDevicesEventsSupported(), isDeviceEventsSupported());
		mem.setPointer(Pointer.SIZE, moduleInterface.getPointer());
		return mem;
	}

	@Override
	public NEPosition[] getIrisScannerSupportedPositions(Pointer hDevice) {
		return null;
	}

	@Override
	public NSoundBuffer getMicrophoneSoundSample(Pointer hDevice, Pointer phCapturingContext) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Inserted into the component name by getComponentName.
	 */
	protected abstract String getPluginComponentCategory();

	@Override
	public abstract EnumSet<NDeviceType> getSupportedDeviceTypes();

	@Override
	public boolean isBiometricDeviceSpoofDetectionSupported(Pointer hDevice) {
		return false;
	}

	@Override
	public boolean isCameraFocusRegionSupported(Pointer hDevice) {
		return false;
	}

	@Override
	public boolean isCameraFocusSupported(Pointer hDevice) {
		return false;
	}

	@Override
	public boolean isCameraStillCaptureSupported(Pointer hDevice) {
		return false;
	}

	@Override
	public boolean isCaptureDeviceCapturing(Pointer hDevice, Pointer phContext) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isConnectToDeviceSupported() {
		return false;
	}

	/**
	 * Passed into the module callback table when getInterfaceVersions builds it.
	 */
	protected  boolean  isDeviceEventsSupported()
	{
		return false;
	}

	protected boolean isDevicePresent(String driverId, String deviceId, String parentId) {
		if (interfaceVersion.getMajor() != 1) {
			throw new UnsupportedOperationException();
		}
		// Host interfaces older than 1.4 cannot be queried, so the device is assumed present.
		if (interfaceVersion.getMinor() >= 4) {
			// The three wrappers are nested so that each is disposed in reverse order of creation,
			// even if a later allocation, the host call or the check throws.
			NStringWrapper driverIdHolder = new NStringWrapper(driverId);
			try {
				NStringWrapper deviceIdHolder = new NStringWrapper(deviceId);
				try {
					NStringWrapper parentIdHolder = new NStringWrapper(parentId);
					try {
						BooleanByReference presentHolder = new BooleanByReference();
						NResult.check(hostInterface.isDevicePresent.invoke(driverIdHolder.getHandle(), deviceIdHolder.getHandle(),
								parentIdHolder.getHandle(), presentHolder));
						return presentHolder.getValue();
					} finally {
						parentIdHolder.dispose();
					}
				} finally {
					deviceIdHolder.dispose();
				}
			} finally {
				driverIdHolder.dispose();
			}
		}
		return true;
	}

	/**
	 * Read only in getInterfaceVersions, together with isDeviceEventsSupported.
	 */
	protected boolean isDevicesEventsSupported() {
		return false;
	}

	/**
	 * Unlike the property-change and presence helpers, this has no minor-version gate, so it calls
	 * the host for any 1.x version.
	 */
	protected boolean isDriverLoaded(String driverId) {
		if (interfaceVersion.getMajor() != 1) {
			throw new UnsupportedOperationException();
		}
		NStringWrapper driverIdHolder = new NStringWrapper(driverId);
		try {
			BooleanByReference loadedHolder = new BooleanByReference();
			NResult.check(hostInterface.isDriverLoaded.invoke(driverIdHolder.getHandle(), loadedHolder));
			return loadedHolder.getValue();
		} finally {
			driverIdHolder.dispose();
		}
	}

	/**
	 * Only notifies the host; the local list is unchanged, so updateDeviceList follows it with
	 * removeDevice.
	 */
	protected void loseDevice(NDMDevice device) {
		if (interfaceVersion.getMajor() != 1) {
			throw new UnsupportedOperationException();
		}
		NResult.check(hostInterface.loseDevice.invoke(device.getHandle(), pPlugin, null));
	}

	protected abstract void plugInternal(String moduleFilePath);

	/**
	 * Synchronized with updateDeviceList and unplugNative. All shared state is set before
	 * plugInternal runs, so the subclass may already add devices or query the host from there. The
	 * host version arrives packed in a short and is unpacked by NVersion.
	 */
	@Override
	protected final synchronized void plugNative(String moduleFilePath, short hostInterfaceVersion, Pointer phHostInterface, Pointer hPlugin) {
		interfaceVersion = new NVersion(hostInterfaceVersion);
		hostInterface = new NDMHostInterfaceV1Data(phHostInterface);
		pPlugin = hPlugin;
		devices = new ArrayList<NDMDevice>();
		plugInternal(moduleFilePath);
	}

	protected void removeDevice(NDMDevice device) {
		if (interfaceVersion.getMajor() != 1) {
			throw new UnsupportedOperationException();
		}
		// List.remove drops the first element equal to the device; if it is not tracked, the host
		// is still notified.
		devices.remove(device);
		NResult.check(hostInterface.removeDevice.invoke(device.getHandle(), pPlugin, null));
	}

	@Override
	public void resetCameraFocus(Pointer hDevice, Pointer phContext) {
	}

	@Override
	public void setBiometricDeviceSpoofDetection(Pointer hDevice, boolean value, Pointer phContext) {
	}

	@Override
	public void setCameraCurrentStillFormat(Pointer hDevice, NVideoFormat videoFormat, Pointer phContext) {
	}

	@Override
	public void setCameraFocusRegion(Pointer hDevice, RectF value, Pointer phContext) {
	}

	@Override
	public void setCaptureDeviceCurrentFormat(Pointer hDevice, NMediaFormat mediaFormat, Pointer phContext) {
	}

	@Override
	public void startBiometricDeviceSequence(Pointer hDevice, Pointer phContext) {
	}

	@Override
	public void startCameraCapturing(Pointer hDevice, CaptureDeviceIsCapturingChanged capturingStateCallback, CameraStillCaptured stillCapturedCallback, Pointer phContext) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void startCaptureDeviceCapturing(Pointer hDevice, CaptureDeviceIsCapturingChanged capturingStateCallback, Pointer phContext) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stopCaptureDeviceCapturing(Pointer hDevice, Pointer phContext) {
		throw new UnsupportedOperationException();
	}

	protected abstract void unplugInternal();

	@Override
	protected final void unplugNative() {
		// Devices are freed here without the host being told through loseDevice or removeDevice.
		// Because the fields are nulled before unplugInternal, the host helpers cannot be used
		// from unplugInternal.
		synchronized (this) {
			for (NDMDevice device : devices) {
				free(device);
			}
			interfaceVersion = null;
			devices = null;
			hostInterface = null;
			pPlugin = null;
			unplugInternal();
		}
	}

	@Override
	public final void updateDeviceList() {
		synchronized (this) {
			// Membership uses equals, and removals run before additions. For example, if A and B
			// are tracked and the subclass returns B and C, then A is lost, removed and freed, C
			// is added, and B is left untouched.
			List<NDMDevice> newDevices = updateDeviceListInternal();
			// Iterate over a copy, since removeDevice modifies the device list.
			for (NDMDevice device : new ArrayList<NDMDevice>(devices)) {
				if (!newDevices.contains(device)) {
					loseDevice(device);
					removeDevice(device);
					free(device);
				}
			}
			for (NDMDevice device : newDevices) {
				if (!devices.contains(device)) {
					addDevice(device);
				}
			}
		}
	}

	/**
	 * Must return a non-null list, since its contains method is called for each tracked device.
	 */
	protected abstract List<NDMDevice> updateDeviceListInternal();
}
