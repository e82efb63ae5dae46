/*
 * Names facial feature contours by the integer codes the native library uses, from EYE_TOP (1) to
 * FACE_OUTLINE (12). The static block binds ANFeatureContourCodeTypeOf and registers the enum with
 * NTypeMap. Then lookup is built so get can map a code to its constant, and nativeTypeOf wraps the
 * native type handle as an NType.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Map;

public enum ANFeatureContourCode implements NEnum {

	/**
	 * Codes start at 1, so each code is its ordinal plus one: CHIN has ordinal 10 and code 11, and
	 * no constant has code 0.
	 */
	EYE_TOP(1),
	EYE_BOTTOM(2),
	UPPER_LIP_TOP(3),
	UPPER_LIP_BOTTOM(4),
	LOWER_LIP_TOP(5),
	LOWER_LIP_BOTTOM(6),
	RIGHT_NOSTRIL(7),
	LEFT_NOSTRIL(8),
	LEFT_EYEBROW(9),
	RIGHT_EYEBROW(10),
	CHIN(11),
	FACE_OUTLINE(12);

	static {
		Native.register(ANFeatureContourCode.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference nType) {
				return ANFeatureContourCodeTypeOf(nType);
			}
		}, ANFeatureContourCode.class);
	}

	private static native int ANFeatureContourCodeTypeOf(HNObjectByReference type);

	private static final Map<Integer, ANFeatureContourCode> lookup = NTypes.getEnumMap(ANFeatureContourCode.class);

	public static ANFeatureContourCode get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Returns Pelnenor native type of this enumeration.
	 *
	 * @return Native type of this enumeration.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANFeatureContourCodeTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// Ownership of the handle has passed to the returned object
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * The code passed to the native side through getValue, fixed for each constant by the private
	 * constructor.
	 */
	private int value;

	private ANFeatureContourCode(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
