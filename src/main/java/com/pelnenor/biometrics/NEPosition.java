/*
 * Enumerates eye positions with native values 0 to 3; get maps a native value back, and
 * getAvailableParts splits a position into single eyes and filters them by an allowed list.
 */
package com.pelnenor.biometrics;

import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Eye position of an iris image.
 */
public enum NEPosition implements NEnum {

	UNKNOWN(0),
	RIGHT(1),
	LEFT(2),
	BOTH(3);

	static {
		Native.register(NEPosition.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NEPositionTypeOf(hType);
			}
		}, NEPosition.class);
	}

	private static native int NEPositionTypeOf(HNObjectByReference hType);

	private static final Map<Integer, NEPosition> lookup = NTypes.getEnumMap(NEPosition.class);

	public static NEPosition get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private NEPosition(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Gets the single eyes of this position that appear in the given positions (all of them when
	 * positions is null): BOTH is made of RIGHT and LEFT, any other position is its own only part.
	 */
	public NEPosition[] getAvailableParts(NEPosition[] positions) {
		// BOTH expands to RIGHT, then LEFT; UNKNOWN, RIGHT and LEFT each stay themselves.
		NEPosition[] parts = this == BOTH ? new NEPosition[] {RIGHT, LEFT} : new NEPosition[] {this};
		// A null filter returns every part unchanged.
		if (positions == null) return parts;
		List<NEPosition> allowed = Arrays.asList(positions);
		List<NEPosition> result = new ArrayList<NEPosition>();
		for (NEPosition part : parts) {
			// Order follows parts, not positions: BOTH with {LEFT, RIGHT} gives {RIGHT, LEFT}, and
			// BOTH with {LEFT} gives {LEFT}.
			if (allowed.contains(part)) result.add(part);
		}
		// When no part is allowed the result is an empty array, for example RIGHT with {LEFT}.
		return result.toArray(new NEPosition[result.size()]);
	}
}
