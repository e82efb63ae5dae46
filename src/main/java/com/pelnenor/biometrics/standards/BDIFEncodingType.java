/*
 * Distinguishes traditional and XML encoding by the native codes 0 and 1 and registers the enum
 * with the native type map through its native type-of callback. get resolves a code through the
 * lookup map, and getValue returns the stored code, which is what native calls expect rather than
 * the ordinal.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Map;

/**
 * Encoding of a biometric data interchange record.
 */
public enum BDIFEncodingType implements NEnum {

	TRADITIONAL(0),
	XML(1);

	static {
		Native.register(BDIFEncodingType.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return BdifEncodingTypeTypeOf(hType);
			}
		}, BDIFEncodingType.class);
	}

	private static native int BdifEncodingTypeTypeOf(HNObjectByReference hType);

	private static final Map<Integer, BDIFEncodingType> lookup = NTypes.getEnumMap(BDIFEncodingType.class);

	public static BDIFEncodingType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private BDIFEncodingType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
