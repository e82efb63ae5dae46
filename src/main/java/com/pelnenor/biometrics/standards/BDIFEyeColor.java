/*
 * Lists eye colours by native code and registers the enum with the native type map through a
 * callback to its native type-of function. get maps a code back to a constant via the lookup map.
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
 * Eye colour of a subject.
 */
public enum BDIFEyeColor implements NEnum {

	UNSPECIFIED(0),
	BLACK(1),
	BLUE(2),
	BROWN(3),
	GRAY(4),
	GREEN(5),
	MULTI_COLORED(6),
	PINK(7),
	/**
	 * OTHER sits at 255, not 8, so codes 8 to 254 have no constant, and its ordinal of 8 differs
	 * from its value.
	 */
	OTHER(255);

	static {
		Native.register(BDIFEyeColor.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return BdifEyeColorTypeOf(hType);
			}
		}, BDIFEyeColor.class);
	}

	private static native int BdifEyeColorTypeOf(HNObjectByReference hType);

	private static final Map<Integer, BDIFEyeColor> lookup = NTypes.getEnumMap(BDIFEyeColor.class);

	public static BDIFEyeColor get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private BDIFEyeColor(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
