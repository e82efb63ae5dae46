/*
 * Maps native modality bit flags to constants; FACE, FINGER and IRIS each take one bit, get finds
 * a single constant and getSet a combination.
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
 * Biometric modalities, one bit each; combined values are split with getSet.
 */
public enum NBiometricType implements NEnum {

	FACE(0x02),
	FINGER(0x08),
	IRIS(0x10);

	static {
		// Natives are bound to the shared NBiometrics library before the type lookup is registered
		// with NTypeMap.
		Native.register(NBiometricType.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NBiometricTypeTypeOf(hType);
			}
		}, NBiometricType.class);
	}

	private static native int NBiometricTypeTypeOf(HNObjectByReference hType);

	private static final Map<Integer, NBiometricType> lookup = NTypes.getEnumMap(NBiometricType.class);

	public static NBiometricType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * A mask such as 0x0A carries the bits of FACE (0x02) and FINGER (0x08).
	 */
	public static EnumSet<NBiometricType> getSet(int value) {
		return NTypes.getEnumSet(value, lookup, NBiometricType.class);
	}

	private final int value;

	private NBiometricType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
