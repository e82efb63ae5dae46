/*
 * Gives unspecified, male, female and unknown their native codes and registers the enum with the
 * native type map via a callback to the native type-of function. get resolves codes through the
 * lookup map.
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
 * Gender of a subject.
 */
public enum BDIFGender implements NEnum {

	UNSPECIFIED(0),
	MALE(1),
	FEMALE(2),
	/**
	 * UNKNOWN is 255, not 3, so its ordinal and value differ.
	 */
	UNKNOWN(255);

	static {
		Native.register(BDIFGender.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return BdifGenderTypeOf(hType);
			}
		}, BDIFGender.class);
	}

	private static native int BdifGenderTypeOf(HNObjectByReference hType);

	private static final Map<Integer, BDIFGender> lookup = NTypes.getEnumMap(BDIFGender.class);

	public static BDIFGender get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private BDIFGender(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
