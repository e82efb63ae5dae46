/*
 * Maps a native table of six host callback function pointers onto a JNA structure so Java code can
 * call into the native host. The constructor overlays the structure on memory the native side
 * already owns. It then reads that memory, so each field becomes a callable proxy for the function
 * pointer in its slot, and passes every callback to NTypes.setCallbackThreadInitializer.
 * getFieldOrder fixes the slot order that the read relies on, and finalize keeps the callback
 * objects referenced until the structure itself is finalized.
 */
package com.pelnenor.devices.impl.jna;

import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public final class NDMHostInterfaceV1Data extends Structure {

	public interface NDMHostInterfaceV1IsDriverLoaded extends NCallback {
		int invoke(HNString driverName, BooleanByReference loaded);
	}

	public interface NDMHostInterfaceV1AddDevice extends NCallback {
		int invoke(Pointer hDriver, Pointer pArgs, Pointer pCookie);
	}

	public interface NDMHostInterfaceV1LoseDevice extends NCallback {
		int invoke(Pointer hDriver, Pointer pArgs, Pointer pCookie);
	}

	public interface NDMHostInterfaceV1RemoveDevice extends NCallback {
		int invoke(Pointer hDriver, Pointer pArgs, Pointer pCookie);
	}

	public interface NDMHostInterfaceV1DevicePropertyChanged extends NCallback {
		int invoke(Pointer hDriver, Pointer pArgs, HNString name, Pointer pValue);
	}

	public interface NDMHostInterfaceV1IsDevicePresent extends NCallback {
		int invoke(HNString driverName, HNString devicePath, HNString deviceName, BooleanByReference present);
	}

	public NDMHostInterfaceV1IsDriverLoaded isDriverLoaded;
	public NDMHostInterfaceV1AddDevice addDevice;
	public NDMHostInterfaceV1LoseDevice loseDevice;
	public NDMHostInterfaceV1RemoveDevice removeDevice;
	public NDMHostInterfaceV1DevicePropertyChanged devicePropertyChanged;
	public NDMHostInterfaceV1IsDevicePresent isDevicePresent;

	/**
	 * useMemory must come before read: it points the structure at the caller's block instead of
	 * allocating new memory, so read fills the fields from the native table.
	 */
	public NDMHostInterfaceV1Data(Pointer pointer) {
		super();
		useMemory(pointer);
		read();
		NTypes.setCallbackThreadInitializer(this.isDriverLoaded);
		NTypes.setCallbackThreadInitializer(this.addDevice);
		NTypes.setCallbackThreadInitializer(this.loseDevice);
		NTypes.setCallbackThreadInitializer(this.removeDevice);
		NTypes.setCallbackThreadInitializer(this.devicePropertyChanged);
		NTypes.setCallbackThreadInitializer(this.isDevicePresent);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Touch the callbacks so they stay reachable until finalization
		this.isDriverLoaded.getClass();
		this.addDevice.getClass();
		this.loseDevice.getClass();
		this.removeDevice.getClass();
		this.devicePropertyChanged.getClass();
		this.isDevicePresent.getClass();
	}

	@Override
	protected List<String> getFieldOrder() {
		// JNA lays out fields in this order, so it must match the native table; swapping two names
		// would bind each callback to the wrong function pointer.
		return Arrays.asList("isDriverLoaded", "addDevice", "loseDevice", "removeDevice", "devicePropertyChanged", "isDevicePresent");
	}

}
