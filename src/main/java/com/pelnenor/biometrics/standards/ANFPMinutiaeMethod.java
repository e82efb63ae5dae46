/*
 * Gives the four minutiae encoding methods their native codes 0 to 3 and registers the enum with
 * the native type map, which calls back into the native type-of function when the type is needed.
 * Codes read from records turn into constants through get and the lookup map, and go back out
 * through getValue.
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
 * Method by which minutiae were encoded.
 */
public enum ANFPMinutiaeMethod implements NEnum {

	UNSPECIFIED(0),
	AUTOMATIC(1),
	AUTOMATIC_EDITED(2),
	MANUAL(3);

	static {
		Native.register(ANFPMinutiaeMethod.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANFPMinutiaeMethodTypeOf(hType);
			}
		}, ANFPMinutiaeMethod.class);
	}

	private static native int ANFPMinutiaeMethodTypeOf(HNObjectByReference hType);

	private static final Map<Integer, ANFPMinutiaeMethod> lookup = NTypes.getEnumMap(ANFPMinutiaeMethod.class);

	public static ANFPMinutiaeMethod get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private ANFPMinutiaeMethod(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
