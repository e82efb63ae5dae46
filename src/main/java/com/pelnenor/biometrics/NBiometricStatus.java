/*
 * Enumerates native status codes with their integer values; get turns a native integer back into a
 * constant through a map built from the constants, and isFinal tells a capture loop whether to
 * stop.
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
 * Status of a biometric operation or of a capture in progress. The
 * capture feedback statuses (OBJECT_NOT_FOUND, BAD_POSITION, TOO_*, WRONG_DIRECTION) and NONE are not final:
 * a capture loop keeps going while isFinal() is false.
 */
public enum NBiometricStatus implements NEnum {

	NONE(0),
	OK(1),
	CANCELED(2),
	TIMEOUT(3),
	/**
	 * Values are not contiguous: 4 and 22 to 29 have no constant.
	 */
	OPERATION_NOT_ACTIVATED(5),
	CAPTURE_ERROR(6),
	SPOOF_DETECTED(7),
	MATCH_NOT_FOUND(8),
	ID_NOT_FOUND(9),
	OBJECT_NOT_FOUND(10),
	BAD_POSITION(11),
	TOO_NORTH(12),
	TOO_SOUTH(13),
	TOO_EAST(14),
	TOO_WEST(15),
	TOO_SKEWED(16),
	TOO_FAST(17),
	TOO_SLOW(18),
	TOO_LONG(19),
	TOO_SHORT(20),
	WRONG_DIRECTION(21),
	BAD_SHARPNESS(30),
	BAD_DYNAMIC_RANGE(31),
	BAD_EXPOSURE(32),
	CLEANING_NEEDED(33),
	BAD_OBJECT(34),
	OBJECT_MISSING(35),
	TOO_FEW_OBJECTS(36),
	TOO_MANY_OBJECTS(37);

	static {
		Native.register(NBiometricStatus.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NBiometricStatusTypeOf(hType);
			}
		}, NBiometricStatus.class);
	}

	private static native int NBiometricStatusTypeOf(HNObjectByReference hType);

	/**
	 * Maps each constant's value to that constant; get looks values up here.
	 */
	private static final Map<Integer, NBiometricStatus> lookup = NTypes.getEnumMap(NBiometricStatus.class);

	public static NBiometricStatus get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private NBiometricStatus(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Tells whether the status ends an operation. NONE and the capture feedback statuses
	 * (values 10 to 21) are not final.
	 */
	public boolean isFinal() {
		// Works on the numeric range, so a constant added with a value between 10 and 21 would
		// also be non-final; TOO_NORTH (12) gives false, while CANCELED (2) and BAD_SHARPNESS (30)
		// give true.
		return this != NONE && (value < OBJECT_NOT_FOUND.value || value > WRONG_DIRECTION.value);
	}
}
