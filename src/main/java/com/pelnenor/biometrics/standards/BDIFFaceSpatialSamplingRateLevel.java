/*
 * Maps native spatial sampling rate levels, named by head-width ranges, to Java constants with
 * sequential values 0 to 7. Because the values are ordinal levels rather than bits, only get is
 * offered, resolving an int through a map built once from the constants. The static block binds
 * the native methods and registers the enum with NTypeMap, and nativeTypeOf returns the native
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

import java.util.Map;

public enum BDIFFaceSpatialSamplingRateLevel implements NEnum {
	/**
	 * Level numbers rise with the range in the name, from 0 for the lowest to 7 for the highest.
	 */
	WIDTH_OF_HEAD_180(0), WIDTH_OF_HEAD_181_TO_240(1), WIDTH_OF_HEAD_241_TO_300(2), WIDTH_OF_HEAD_301_TO_370(3), WIDTH_OF_HEAD_371_TO_480(4), WIDTH_OF_HEAD_481_TO_610(5),
	WIDTH_OF_HEAD_611_TO_750(6), WIDTH_OF_HEAD_751(7);

	static {
		Native.register(BDIFFaceSpatialSamplingRateLevel.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hSpatialSamplingRateLevel) {
				return BdifFaceSpatialSamplingRateLevelTypeOf(hSpatialSamplingRateLevel);
			}
		}, BDIFFaceSpatialSamplingRateLevel.class);
	}

	private static final Map<Integer, BDIFFaceSpatialSamplingRateLevel> lookup = NTypes.<BDIFFaceSpatialSamplingRateLevel> getEnumMap(BDIFFaceSpatialSamplingRateLevel.class);

	private static native int BdifFaceSpatialSamplingRateLevelTypeOf(HNObjectByReference hType);

	public static BDIFFaceSpatialSamplingRateLevel get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		final HNObjectByReference ref = new HNObjectByReference();
		NResult.check(BdifFaceSpatialSamplingRateLevelTypeOf(ref));
		final HNObject value = ref.getValue();
		boolean success = false;
		// The handle is unreferenced only when the wrap fails.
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

	private BDIFFaceSpatialSamplingRateLevel(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
