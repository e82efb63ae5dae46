/*
 * Enumerates finger and palm positions with their native values and splits multi-finger positions
 * into single fingers. getAvailableParts first takes the parts of this position from a fixed
 * table, then keeps those that appear in an optional allowed list, in the table's order. get maps
 * a native value back to a constant through a map built when the class loads.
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
 * Finger or palm position of a friction ridge image. Multi-finger positions are made of
 * single-finger parts (see getAvailableParts).
 */
public enum NFPosition implements NEnum {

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
	 * Values 11 and 12 have no constant, and the numbering jumps to 20, 40 and 102 further down.
	 */
	PLAIN_RIGHT_FOUR_FINGERS(13),
	PLAIN_LEFT_FOUR_FINGERS(14),
	PLAIN_THUMBS(15),
	UNKNOWN_PALM(20),
	RIGHT_INDEX_MIDDLE_FINGERS(40),
	RIGHT_MIDDLE_RING_FINGERS(41),
	RIGHT_RING_LITTLE_FINGERS(42),
	LEFT_INDEX_MIDDLE_FINGERS(43),
	LEFT_MIDDLE_RING_FINGERS(44),
	LEFT_RING_LITTLE_FINGERS(45),
	RIGHT_INDEX_LEFT_INDEX_FINGERS(46),
	RIGHT_INDEX_MIDDLE_RING_FINGERS(47),
	RIGHT_MIDDLE_RING_LITTLE_FINGERS(48),
	LEFT_INDEX_MIDDLE_RING_FINGERS(49),
	LEFT_MIDDLE_RING_LITTLE_FINGERS(50),
	UNKNOWN_TWO_FINGERS(102),
	UNKNOWN_THREE_FINGERS(103),
	UNKNOWN_FOUR_FINGERS(104);

	static {
		Native.register(NFPosition.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NFPositionTypeOf(hType);
			}
		}, NFPosition.class);
	}

	private static native int NFPositionTypeOf(HNObjectByReference hType);

	private static final Map<Integer, NFPosition> lookup = NTypes.getEnumMap(NFPosition.class);

	public static NFPosition get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private NFPosition(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Gets the single-finger parts of this position that appear in the given positions (all parts
	 * when positions is null). A single-finger or palm position is its own only part; the parts of
	 * UNKNOWN_TWO/THREE/FOUR_FINGERS are that many UNKNOWN fingers.
	 */
	public NFPosition[] getAvailableParts(NFPosition[] positions) {
		NFPosition[] parts;
		switch (this) {
		// Four-finger slaps leave out the thumb: index, middle, ring, then little finger of that
		// hand.
		case PLAIN_RIGHT_FOUR_FINGERS: parts = new NFPosition[] {RIGHT_INDEX_FINGER, RIGHT_MIDDLE_FINGER, RIGHT_RING_FINGER, RIGHT_LITTLE_FINGER}; break;
		case PLAIN_LEFT_FOUR_FINGERS: parts = new NFPosition[] {LEFT_INDEX_FINGER, LEFT_MIDDLE_FINGER, LEFT_RING_FINGER, LEFT_LITTLE_FINGER}; break;
		// PLAIN_THUMBS crosses hands, right thumb first.
		case PLAIN_THUMBS: parts = new NFPosition[] {RIGHT_THUMB, LEFT_THUMB}; break;
		case RIGHT_INDEX_MIDDLE_FINGERS: parts = new NFPosition[] {RIGHT_INDEX_FINGER, RIGHT_MIDDLE_FINGER}; break;
		case RIGHT_MIDDLE_RING_FINGERS: parts = new NFPosition[] {RIGHT_MIDDLE_FINGER, RIGHT_RING_FINGER}; break;
		case RIGHT_RING_LITTLE_FINGERS: parts = new NFPosition[] {RIGHT_RING_FINGER, RIGHT_LITTLE_FINGER}; break;
		case LEFT_INDEX_MIDDLE_FINGERS: parts = new NFPosition[] {LEFT_INDEX_FINGER, LEFT_MIDDLE_FINGER}; break;
		case LEFT_MIDDLE_RING_FINGERS: parts = new NFPosition[] {LEFT_MIDDLE_FINGER, LEFT_RING_FINGER}; break;
		case LEFT_RING_LITTLE_FINGERS: parts = new NFPosition[] {LEFT_RING_FINGER, LEFT_LITTLE_FINGER}; break;
		// Also crosses hands: right index, then left index.
		case RIGHT_INDEX_LEFT_INDEX_FINGERS: parts = new NFPosition[] {RIGHT_INDEX_FINGER, LEFT_INDEX_FINGER}; break;
		case RIGHT_INDEX_MIDDLE_RING_FINGERS: parts = new NFPosition[] {RIGHT_INDEX_FINGER, RIGHT_MIDDLE_FINGER, RIGHT_RING_FINGER}; break;
		case RIGHT_MIDDLE_RING_LITTLE_FINGERS: parts = new NFPosition[] {RIGHT_MIDDLE_FINGER, RIGHT_RING_FINGER, RIGHT_LITTLE_FINGER}; break;
		case LEFT_INDEX_MIDDLE_RING_FINGERS: parts = new NFPosition[] {LEFT_INDEX_FINGER, LEFT_MIDDLE_FINGER, LEFT_RING_FINGER}; break;
		case LEFT_MIDDLE_RING_LITTLE_FINGERS: parts = new NFPosition[] {LEFT_MIDDLE_FINGER, LEFT_RING_FINGER, LEFT_LITTLE_FINGER}; break;
		// Unknown multi-finger positions yield repeated UNKNOWN entries, so the result can hold
		// duplicates.
		case UNKNOWN_TWO_FINGERS: parts = new NFPosition[] {UNKNOWN, UNKNOWN}; break;
		case UNKNOWN_THREE_FINGERS: parts = new NFPosition[] {UNKNOWN, UNKNOWN, UNKNOWN}; break;
		case UNKNOWN_FOUR_FINGERS: parts = new NFPosition[] {UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN}; break;
		// Everything else (UNKNOWN, the ten single fingers and UNKNOWN_PALM) is its own only part.
		default: parts = new NFPosition[] {this}; break;
		}
		// With no filter the table entry is returned as it is, for example four parts for
		// PLAIN_LEFT_FOUR_FINGERS.
		if (positions == null) return parts;
		List<NFPosition> allowed = Arrays.asList(positions);
		List<NFPosition> result = new ArrayList<NFPosition>();
		for (NFPosition part : parts) {
			// A part is kept when positions contains it: PLAIN_RIGHT_FOUR_FINGERS with
			// {RIGHT_RING_FINGER, LEFT_THUMB, RIGHT_INDEX_FINGER} gives {RIGHT_INDEX_FINGER,
			// RIGHT_RING_FINGER}, and UNKNOWN_THREE_FINGERS with {UNKNOWN} keeps all three UNKNOWN
			// entries.
			if (allowed.contains(part)) result.add(part);
		}
		// When no part is allowed the result is an empty array, not null.
		return result.toArray(new NFPosition[result.size()]);
	}
}
