/*
 * Enumerates fingerprint pattern classes with native values 0 to 5, and registers the enum's
 * native type with NTypeMap when the class loads.
 */
package com.pelnenor.biometrics;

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
public enum NFPatternClass implements NEnum {

	UNKNOWN(0),
	PLAIN_ARCH(1),
	TENTED_ARCH(2),
	RADIAL_LOOP(3),
	ULNAR_LOOP(4),
	PLAIN_WHORL(5);

	static {
		// Natives must be bound before the registered typeOf callback can call
		// NFPatternClassTypeOf.
		Native.register(NFPatternClass.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NFPatternClassTypeOf(hType);
			}
		}, NFPatternClass.class);
	}

	private static native int NFPatternClassTypeOf(HNObjectByReference hType);

	private static final Map<Integer, NFPatternClass> lookup = NTypes.getEnumMap(NFPatternClass.class);

	/**
	 * Looks up, through the lookup map, the constant whose value equals the native integer.
	 */
	public static NFPatternClass get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private NFPatternClass(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
