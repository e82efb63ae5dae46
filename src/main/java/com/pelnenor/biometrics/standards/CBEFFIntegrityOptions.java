/*
 * Names the two integrity options as an NEnum: MAC has code 0 and SIGNED has code 1. get(int)
 * resolves a code through a map that NTypes.getEnumMap builds from those codes. The static block
 * binds the native type-of function through JNA and registers the enum with NTypeMap.addEnum, and
 * nativeTypeOf turns that native type into an NType.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Map;

public enum CBEFFIntegrityOptions implements NEnum {

	/**
	 * Code 0 belongs to a real option here, so a zero value read from data means MAC and cannot
	 * serve as "not set".
	 */
	MAC(0x0),
	SIGNED(0x1),;

    private static final Map<Integer, CBEFFIntegrityOptions> lookup = NTypes.getEnumMap(CBEFFIntegrityOptions.class);
    private int value;

    private CBEFFIntegrityOptions(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Valid codes are 0 and 1, the only values in the lookup map.
     */
    public static CBEFFIntegrityOptions get(int value) {
        return NTypes.getEnum(value, lookup);
    }

	private static native int CbeffIntegrityOptionsTypeOf(HNObjectByReference integrityOptions);

	/**
	 * Checks the status first, because the handle is only read after NResult.check accepts it.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference integrityOptions = new HNObjectByReference();
		NResult.check(CbeffIntegrityOptionsTypeOf(integrityOptions));

		HNObject hValue = integrityOptions.getValue();
		try {
			NType type = NObject.fromHandle(hValue, true, true, NType.class);
			// The handle is released here only if wrapping it failed
			hValue = null;
			return type;
		} finally {
			NObject.unref(hValue);
		}
	}

    static {
        Native.register(CBEFFIntegrityOptions.class, NBiometrics.NATIVE_LIBRARY);
        NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeRef) {
				return CbeffIntegrityOptionsTypeOf(typeRef);
			}
		}, CBEFFIntegrityOptions.class);
    }
}
