/*
 * Holds the device identifier code as a short constant and exposes its native type, binding the
 * native function and registering the class with NTypeMap.add when the class is first loaded.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class CBEFFDeviceIdentifiers {

	private static native int CbeffDeviceIdentifiersTypeOf(HNObjectByReference deviceIdentifiers);

	/**
	 * Checks the native status, then wraps the returned handle as an NType that takes over the
	 * handle.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference deviceIdentifiers = new HNObjectByReference();
		NResult.check(CbeffDeviceIdentifiersTypeOf(deviceIdentifiers));

		HNObject hValue = deviceIdentifiers.getValue();
		try {
			NType type = NObject.fromHandle(hValue, true, true, NType.class);
			// The handle is released here only if wrapping it failed
			hValue = null;
			return type;
		} finally {
			NObject.unref(hValue);
		}
	}

    /**
     * No cast is needed because 0x1 is a compile-time constant that fits in a short.
     */
    public static final short VENDOR_UNKNOWN_DEVICE_UNKNOWN = 0x1;

    static {
        Native.register(CBEFFDeviceIdentifiers.class, NBiometrics.NATIVE_LIBRARY);
        NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeRef) {
				return CbeffDeviceIdentifiersTypeOf(typeRef);
			}
		}, CBEFFDeviceIdentifiers.class);
    }
}
