/*
 * Enumerates impression types with their native values; get maps a native value back, and isRolled
 * picks out the rolled live scan.
 */
package com.pelnenor.biometrics;

import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Map;

/**
 * Impression type of a friction ridge image.
 */
public enum NFImpressionType implements NEnum {

	LIVE_SCAN_PLAIN(0),
	LIVE_SCAN_ROLLED(1),
	/**
	 * Palm is 10, so the values are not contiguous.
	 */
	LIVE_SCAN_PALM(10);

	static {
		Native.register(NFImpressionType.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NFImpressionTypeTypeOf(hType);
			}
		}, NFImpressionType.class);
	}

	private static native int NFImpressionTypeTypeOf(HNObjectByReference hType);

	/**
	 * Maps each constant's value to that constant, for get.
	 */
	private static final Map<Integer, NFImpressionType> lookup = NTypes.getEnumMap(NFImpressionType.class);

	public static NFImpressionType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private NFImpressionType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	public boolean isRolled() {
		// Only LIVE_SCAN_ROLLED counts as rolled; plain and palm scans give false.
		return this == LIVE_SCAN_ROLLED;
	}
}
