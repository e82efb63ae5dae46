/*
 * Lists hair colours by native code and registers the enum with the native type map through a
 * callback to its native type-of function. get maps codes back through the lookup map.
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
 * Hair colour of a subject.
 */
public enum BDIFHairColor implements NEnum {

	UNSPECIFIED(0),
	BALD(1),
	BLACK(2),
	BLONDE(3),
	BROWN(4),
	GRAY(5),
	WHITE(6),
	RED(7),
	/**
	 * UNKNOWN takes 255 rather than 8, so codes 8 to 254 have no constant. It is getValue, not the
	 * ordinal, that gives the native code.
	 */
	UNKNOWN(255);

	static {
		Native.register(BDIFHairColor.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return BdifHairColorTypeOf(hType);
			}
		}, BDIFHairColor.class);
	}

	private static native int BdifHairColorTypeOf(HNObjectByReference hType);

	private static final Map<Integer, BDIFHairColor> lookup = NTypes.getEnumMap(BDIFHairColor.class);

	public static BDIFHairColor get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private BDIFHairColor(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
