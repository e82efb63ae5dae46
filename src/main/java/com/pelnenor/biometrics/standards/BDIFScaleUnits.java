/*
 * Represents the unit of an image resolution as integer codes shared with the native biometrics
 * library. The static block binds the native type query and registers the enum with NTypeMap,
 * while get and getValue convert between codes and constants through a code-keyed map.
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
 * Units of an image resolution.
 */
public enum BDIFScaleUnits implements NEnum {

	UNDEFINED(0),
	PIXELS_PER_INCH(1),
	PIXELS_PER_CENTIMETER(2);

	static {
		Native.register(BDIFScaleUnits.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return BdifScaleUnitsTypeOf(hType);
			}
		}, BDIFScaleUnits.class);
	}

	private static native int BdifScaleUnitsTypeOf(HNObjectByReference hType);

	/**
	 * Keyed by each constant's code, so get(2) yields PIXELS_PER_CENTIMETER.
	 */
	private static final Map<Integer, BDIFScaleUnits> lookup = NTypes.getEnumMap(BDIFScaleUnits.class);

	public static BDIFScaleUnits get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private BDIFScaleUnits(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
