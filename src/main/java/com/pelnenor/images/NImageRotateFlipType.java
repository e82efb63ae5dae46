/*
 * Represents the sixteen combinations of a quarter-turn rotation and a flip as integer codes
 * shared with the native media library, plus UNSPECIFIED at -1. The static block binds the private
 * native functions and registers the enum's type with NTypeMap. Each conversion from a native
 * integer then goes through get and the value lookup map. Operations such as create, getFlipType,
 * getRotateType and the minimize methods pass the constant's value to a native function and turn
 * the integer it returns back into Java types.
 */
package com.pelnenor.images;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.util.EnumSet;
import java.util.Map;

public enum NImageRotateFlipType implements NEnum {
	/**
	 * The codes follow rotation step plus four times the flip column: for example ROTATE_90_FLIP_X
	 * is 1 + 4 × 1 = 5 and ROTATE_270_FLIP_XY is 3 + 4 × 3 = 15.
	 */
	ROTATE_NONE_FLIP_NONE(0),
	ROTATE_90_FLIP_NONE(1),
	ROTATE_180_FLIP_NONE(2),
	ROTATE_270_FLIP_NONE(3),
	ROTATE_NONE_FLIP_X(4),
	ROTATE_90_FLIP_X(5),
	ROTATE_180_FLIP_X(6),
	ROTATE_270_FLIP_X(7),
	ROTATE_NONE_FLIP_Y(8),
	ROTATE_90_FLIP_Y(9),
	ROTATE_180_FLIP_Y(10),
	ROTATE_270_FLIP_Y(11),
	ROTATE_NONE_FLIP_XY(12),
	ROTATE_90_FLIP_XY(13),
	ROTATE_180_FLIP_XY(14),
	ROTATE_270_FLIP_XY(15),
	UNSPECIFIED(-1);

	static {
		// Binding has to happen before any of the native methods below is called, because they
		// have no Java bodies.
		Native.register(NImageRotateFlipType.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NImageRotateFlipTypeTypeOf(hType);
			}
		}, NImageRotateFlipType.class);
	}

	/**
	 * Maps each numeric code to its constant; it is built once when the class loads and is used by
	 * get.
	 */
	private static final Map<Integer, NImageRotateFlipType> lookup = NTypes.getEnumMap(NImageRotateFlipType.class);

	private int value;

	private NImageRotateFlipType(int value) {
		this.value = value;
	}

	private static native int NImageRotateFlipTypeCreate(int rotate, int flip, IntByReference pnRotateFlipType);

	private static native int NImageRotateFlipTypeGetFlipType(int rotateFlip);

	private static native int NImageRotateFlipTypeGetRotateType(int rotateFlip);

	private static native boolean NImageRotateFlipTypeIsValid(int rotateFlip);

	private static native int NImageRotateFlipTypeMinimizeFlip(int rotateFlip);

	private static native int NImageRotateFlipTypeMinimizeRotation(int rotateFlip);

	private static native int NImageRotateFlipTypeTypeOf(HNObjectByReference phType);

	public static NImageRotateFlipType create(NImageRotateType rotate, EnumSet<NImageFlipType> flip) {
		if (rotate == null) {
			throw new NullPointerException("rotate"); //$NON-NLS-1$
		}
		if (flip == null) {
			throw new NullPointerException("flip"); //$NON-NLS-1$
		}
		// The native call writes the combined code into this holder, while its return value is a
		// status code passed to NResult.check.
		IntByReference pnRotateFlips = new IntByReference();
		// The flip set is folded into one integer mask, so several flips can be passed in a single
		// call.
		int flipMask = NTypes.getValue(flip);
		int result = NImageRotateFlipTypeCreate(rotate.getValue(), flipMask, pnRotateFlips);
		NResult.check(result);
		// The combined code from the native side is mapped back to a constant through the same
		// lookup as get.
		return get(pnRotateFlips.getValue());
	}

	public static NImageRotateFlipType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		int result = NImageRotateFlipTypeTypeOf(hType);
		NResult.check(result);
		HNObject handle = hType.getValue();
		boolean success = false;
		try {
			NType value = NObject.fromHandle(handle, true, true, NType.class);
			success = true;
			return value;
		} finally {
			// The handle is released only when wrapping it failed
			NObject.unref(success ? null : handle);
		}
	}

	public EnumSet<NImageFlipType> getFlipType() {
		int result = NImageRotateFlipTypeGetFlipType(value);
		// The native function returns only the flip part of the code as a mask, and getSet expands
		// that mask back into a set.
		return NImageFlipType.getSet(result);
	}

	public NImageRotateType getRotateType() {
		int result = NImageRotateFlipTypeGetRotateType(value);
		return NImageRotateType.get(result);
	}

	@Override
	public int getValue() {
		return value;
	}

	public boolean isValid() {
		return NImageRotateFlipTypeIsValid(value);
	}

	public NImageRotateFlipType minimizeFlip() {
		int result = NImageRotateFlipTypeMinimizeFlip(value);
		// The code returned by the native function is mapped back to a constant through get.
		return get(result);
	}

	public NImageRotateFlipType minimizeRotation() {
		int result = NImageRotateFlipTypeMinimizeRotation(value);
		return get(result);
	}

}
