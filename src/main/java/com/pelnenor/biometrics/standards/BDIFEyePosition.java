/*
 * Names the undefined, right and left eye by the native codes 0 to 2 and registers the enum with
 * the native type map through a callback to the native type-of function. get turns a code into its
 * constant through a map built once after the constants exist, and getValue returns the code for
 * native calls.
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
 * Eye of an iris image.
 */
public enum BDIFEyePosition implements NEnum {

	UNDEFINED(0),
	RIGHT(1),
	LEFT(2);

	static {
		Native.register(BDIFEyePosition.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return BdifEyePositionTypeOf(hType);
			}
		}, BDIFEyePosition.class);
	}

	private static native int BdifEyePositionTypeOf(HNObjectByReference hType);

	private static final Map<Integer, BDIFEyePosition> lookup = NTypes.getEnumMap(BDIFEyePosition.class);

	public static BDIFEyePosition get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private BDIFEyePosition(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
