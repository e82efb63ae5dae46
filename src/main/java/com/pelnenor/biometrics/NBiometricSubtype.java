/*
 * Maps native subtype bit flags to constants: hand side in bits 0x01 and 0x02, finger kind in bits
 * 0x04 to 0x40; get looks up one value, getSet a combination.
 */
package com.pelnenor.biometrics;

import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.EnumSet;
import java.util.Map;

/**
 * Biometric subtypes, one bit each (hand side and finger kind).
 */
public enum NBiometricSubtype implements NEnum {

	RIGHT(0x01),
	LEFT(0x02),
	THUMB(0x04),
	POINTER_FINGER(0x08),
	MIDDLE_FINGER(0x10),
	RING_FINGER(0x20),
	LITTLE_FINGER(0x40);

	static {
		Native.register(NBiometricSubtype.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NBiometricSubtypeTypeOf(hType);
			}
		}, NBiometricSubtype.class);
	}

	private static native int NBiometricSubtypeTypeOf(HNObjectByReference hType);

	/**
	 * Keyed by each constant's value and shared by get and getSet.
	 */
	private static final Map<Integer, NBiometricSubtype> lookup = NTypes.getEnumMap(NBiometricSubtype.class);

	public static NBiometricSubtype get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * A combined value can stand for several constants: RIGHT | THUMB is 0x05, which holds the
	 * bits of both RIGHT and THUMB.
	 */
	public static EnumSet<NBiometricSubtype> getSet(int value) {
		return NTypes.getEnumSet(value, lookup, NBiometricSubtype.class);
	}

	private final int value;

	private NBiometricSubtype(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
