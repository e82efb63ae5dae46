/*
 * Wraps a native device handle and exposes its kinds, display name and availability. Each value is
 * read by a native getter into a by-reference holder, and the result code goes through
 * NResult.check. The static block binds the natives and registers this class with NTypeMap so
 * native handles of this type can be wrapped through the factory. nativeTypeOf returns the native
 * type object.
 */
package com.pelnenor.devices;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.util.EnumSet;

/**
 * A device found or connected by the device manager.
 */
public class NDevice extends NObject {

	static {
		Native.register(NDevice.class, NDevices.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NDeviceTypeOf(hType);
			}
		}, NDevice.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NDevice(handle, false);
			}
		}, NCaptureDevice.class, NBiometricDevice.class, NDeviceType.class);
	}

	private static native int NDeviceTypeOf(HNObjectByReference typePointer);
	private static native int NDeviceGetDeviceType(HNObject device, IntByReference value);
	private static native int NDeviceGetDisplayName(HNObject device, HNStringByReference value);
	private static native int NDeviceIsAvailable(HNObject device, BooleanByReference value);

	NDevice(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NDeviceTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			// The wrapper returned by fromHandle now holds the handle, so nulling the local stops
			// the finally unref from releasing it; the unref acts only when fromHandle threw.
			NType type = fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Gets the kinds of this device; a finger scanner has FINGER_SCANNER and FSCANNER.
	 */
	public final EnumSet<NDeviceType> getDeviceType() {
		IntByReference value = new IntByReference();
		NResult.check(NDeviceGetDeviceType(getHandle(), value));
		// The native int is a bit mask decoded into a set; for example, 0x0C gives FSCANNER (0x04)
		// and FINGER_SCANNER (0x08).
		return NDeviceType.getSet(value.getValue());
	}

	public final String getDisplayName() {
		HNStringByReference value = new HNStringByReference();
		NResult.check(NDeviceGetDisplayName(getHandle(), value));
		try {
			return NTypes.toString(value.getValue());
		} finally {
			// The native string handle is freed in finally, after its text has been copied into
			// the returned Java String, and also when that conversion throws.
			NTypes.free(value.getValue());
		}
	}

	public final boolean isAvailable() {
		BooleanByReference value = new BooleanByReference();
		NResult.check(NDeviceIsAvailable(getHandle(), value));
		return value.getValue();
	}
}
