/*
 * Maps native face property flags, such as glasses or headwear, to Java constants whose values are
 * single bits. get resolves one value and getSet resolves a combined mask, both through a map
 * built once from the constants. The static block binds the native methods and registers the enum
 * with NTypeMap through the BdifFacePropertiesTypeOf callback, and nativeTypeOf returns the native
 * type descriptor.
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

import java.util.EnumSet;
import java.util.Map;

public enum BDIFFaceProperty implements NEnum {
	SPECIFIED(1), GLASSES(2), MOUSTACHES(4), BEARD(8), TEETH_VISIBLE(16), BLINK(32), MOUTH_OPEN(64), LEFT_EYE_PATCH(128), RIGHT_EYE_PATCH(256), BOTH_EYE_PATCH(512),
	/**
	 * Bits jump from 4096 (bit 12) to 16777216 (bit 24); a mask of 16777218 is HAT plus GLASSES
	 * (2).
	 */
	DARK_GLASSES(1024), DISTORTING_CONDITION(2048), HEAD_COVERINGS(4096), HAT(16777216), SCARF(33554432), NO_EAR(67108864);

	static {
		Native.register(BDIFFaceProperty.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hFacePropertiesType) {
				return BdifFacePropertiesTypeOf(hFacePropertiesType);
			}
		}, BDIFFaceProperty.class);
	}

	private static final Map<Integer, BDIFFaceProperty> lookup = NTypes.<BDIFFaceProperty> getEnumMap(BDIFFaceProperty.class);

	private static native int BdifFacePropertiesTypeOf(HNObjectByReference hType);

	public static BDIFFaceProperty get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static EnumSet<BDIFFaceProperty> getSet(int value) {
		return NTypes.getEnumSet(value, lookup, BDIFFaceProperty.class);
	}

	public static NType nativeTypeOf() {
		final HNObjectByReference ref = new HNObjectByReference();
		NResult.check(BdifFacePropertiesTypeOf(ref));
		final HNObject value = ref.getValue();
		// If fromHandle throws, this stays false and the raw handle is released; otherwise
		// ownership passes to the returned NType.
		boolean success = false;
		try {
			final NType _value = NObject.fromHandle(value, true, true, NType.class);
			success = true;
			return _value;
		} finally {
			// once wrapped, the returned object owns the handle
			NObject.unref(success ? null : value);
		}
	}

	private int value;

	private BDIFFaceProperty(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
