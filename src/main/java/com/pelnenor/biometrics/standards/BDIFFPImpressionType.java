/*
 * Lists finger impression types by native code and registers the enum with the native type map
 * through its native type-of callback. get resolves a code via the lookup map.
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
 * Impression type of a finger image.
 */
public enum BDIFFPImpressionType implements NEnum {

	LIVE_SCAN_PLAIN(0),
	LIVE_SCAN_ROLLED(1),
	NONLIVE_SCAN_PLAIN(2),
	NONLIVE_SCAN_ROLLED(3),
	/**
	 * Codes 4 to 6 have no constant, so from here on value and ordinal differ. LATENT has ordinal
	 * 4 but value 7, and it is getValue, not ordinal, that gives the native code.
	 */
	LATENT(7),
	SWIPE(8),
	LIVE_SCAN_CONTACTLESS(9);

	static {
		Native.register(BDIFFPImpressionType.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return BdifFPImpressionTypeTypeOf(hType);
			}
		}, BDIFFPImpressionType.class);
	}

	private static native int BdifFPImpressionTypeTypeOf(HNObjectByReference hType);

	private static final Map<Integer, BDIFFPImpressionType> lookup = NTypes.getEnumMap(BDIFFPImpressionType.class);

	public static BDIFFPImpressionType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private BDIFFPImpressionType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
