/*
 * Lists finger positions and multi-finger plain slaps by native code and registers the enum with
 * the native type map through a callback to the native type-of function. get resolves a code
 * through the lookup map, and getValue returns it for native calls.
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
 * Finger or palm position of a finger image.
 */
public enum BDIFFPPosition implements NEnum {

	UNKNOWN(0),
	RIGHT_THUMB(1),
	RIGHT_INDEX_FINGER(2),
	RIGHT_MIDDLE_FINGER(3),
	RIGHT_RING_FINGER(4),
	RIGHT_LITTLE_FINGER(5),
	LEFT_THUMB(6),
	LEFT_INDEX_FINGER(7),
	LEFT_MIDDLE_FINGER(8),
	LEFT_RING_FINGER(9),
	LEFT_LITTLE_FINGER(10),
	/**
	 * Codes 11 and 12 are skipped, so PLAIN_RIGHT_FOUR_FINGERS has ordinal 11 but value 13, and
	 * PLAIN_THUMBS has ordinal 13 but value 15.
	 */
	PLAIN_RIGHT_FOUR_FINGERS(13),
	PLAIN_LEFT_FOUR_FINGERS(14),
	PLAIN_THUMBS(15);

	static {
		Native.register(BDIFFPPosition.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return BdifFPPositionTypeOf(hType);
			}
		}, BDIFFPPosition.class);
	}

	private static native int BdifFPPositionTypeOf(HNObjectByReference hType);

	private static final Map<Integer, BDIFFPPosition> lookup = NTypes.getEnumMap(BDIFFPPosition.class);

	public static BDIFFPPosition get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private BDIFFPPosition(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
