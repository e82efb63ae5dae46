/*
 * Gives each major case print code from 0 to 9 a constant and registers the enum with the native
 * type map through a callback to the native type-of function. get turns a stored integer code into
 * its constant through a map built once, and getValue gives the code back for native calls.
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
 * Portion of a finger or palm print (major case print code); NA when not applicable.
 */
public enum ANFMajorCase implements NEnum {

	NA(0),
	EJI(1),
	TIP(2),
	FV1(3),
	FV2(4),
	FV3(5),
	FV4(6),
	PRX(7),
	DST(8),
	MED(9);

	static {
		Native.register(ANFMajorCase.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANFMajorCaseTypeOf(hType);
			}
		}, ANFMajorCase.class);
	}

	private static native int ANFMajorCaseTypeOf(HNObjectByReference hType);

	/**
	 * Built after the constants exist, because enum constants initialise before the other static
	 * fields in textual order.
	 */
	private static final Map<Integer, ANFMajorCase> lookup = NTypes.getEnumMap(ANFMajorCase.class);

	public static ANFMajorCase get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private ANFMajorCase(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
