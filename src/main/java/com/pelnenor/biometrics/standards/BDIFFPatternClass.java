/*
 * Names the fingerprint pattern classes by the native codes 0 to 6 and registers the enum with the
 * native type map via a callback to its native type-of function. Codes turn into constants through
 * get and the lookup map, and getValue gives them back. The codes run without gaps, so each one
 * equals its ordinal here.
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
 * Fingerprint pattern class.
 */
public enum BDIFFPatternClass implements NEnum {

	UNKNOWN(0),
	ARCH(1),
	TENTED_ARCH(2),
	LEFT_SLANT_LOOP(3),
	RIGHT_SLANT_LOOP(4),
	WHORL(5),
	SCAR(6);

	static {
		Native.register(BDIFFPatternClass.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return BdifFPatternClassTypeOf(hType);
			}
		}, BDIFFPatternClass.class);
	}

	private static native int BdifFPatternClassTypeOf(HNObjectByReference hType);

	private static final Map<Integer, BDIFFPatternClass> lookup = NTypes.getEnumMap(BDIFFPatternClass.class);

	public static BDIFFPatternClass get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private BDIFFPatternClass(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
