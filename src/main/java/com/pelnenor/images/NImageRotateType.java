/*
 * Lists the four quarter-turn rotation steps with codes 0 to 3, the same steps that make up the
 * rotation part of NImageRotateFlipType. It also binds one native validity check when the class
 * loads.
 */
package com.pelnenor.images;

import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;

import java.util.Map;

public enum NImageRotateType implements NEnum {
	ROTATE_NONE(0),
	ROTATE_90(1),
	ROTATE_180(2),
	ROTATE_270(3);

	static {
		Native.register(NImageRotateType.class, NMedia.NATIVE_LIBRARY);
	}

	private static final Map<Integer, NImageRotateType> lookup = NTypes.getEnumMap(NImageRotateType.class);

	private int value;

	private NImageRotateType(int value) {
		this.value = value;
	}

	private static native boolean NImageRotateFlipTypeRotateTypeIsValid(int type);

	/**
	 * Resolves a native code through the map built from the constants.
	 */
	public static NImageRotateType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	@Override
	public int getValue() {
		return value;
	}

	public boolean isValid() {
		return NImageRotateFlipTypeRotateTypeIsValid(value);
	}

}
