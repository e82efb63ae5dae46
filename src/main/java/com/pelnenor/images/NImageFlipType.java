package com.pelnenor.images;

import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;

import java.util.EnumSet;
import java.util.Map;

/**
 * Specifies how to flip an image horizontally and vertically.
 **/
public enum NImageFlipType implements NEnum {

	/**
	 * Flips the image horizontally.
	 */
	FLIP_X(4),

	/**
	 * Flips the image vertically.
	 */
	FLIP_Y(8);

	/**
	 * Maps each native int value back to its constant. It is used by get and getSet.
	 */
	private static final Map<Integer, NImageFlipType> lookup = NTypes.getEnumMap(NImageFlipType.class);

	static {
		// Binds the native validity check to the media library before isValid can call it.
		Native.register(NImageFlipType.class, NMedia.NATIVE_LIBRARY);
	}

	private static native boolean NImageRotateFlipTypeFlipTypeIsValid(int flipType);

	/**
	 * Gets image flip type by its value.
	 *
	 * @param value Integer value of image flip type.
	 *
	 * @return Image flip type.
	 */
	public static NImageFlipType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Gets set of {@code NImageFlipType} by its value.
	 *
	 * @param value Value to get {@code NImageFlipType} from.
	 * @return {@code NImageFlipType} set.
	 */
	public static EnumSet<NImageFlipType> getSet(int value) {
		return NTypes.getEnumSet(value, lookup, NImageFlipType.class);
	}

	/**
	 * Gets whether this {@code NImageFlipType} flipType is valid.
	 *
	 * @param flipType {@code NImageFlipType} to check.
	 * @return {@code true} if this {@code NImageFlipType} flipType is valid.
	 */
	public static boolean isValid(EnumSet<NImageFlipType> flipType) {
		// The set is turned into one int before the native check. With both flags set, that int
		// holds both bits.
		return NImageRotateFlipTypeFlipTypeIsValid(NTypes.getValue(flipType));
	}

	private int value;

	NImageFlipType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
