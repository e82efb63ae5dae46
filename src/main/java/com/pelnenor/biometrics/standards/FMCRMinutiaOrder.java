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

import java.util.EnumSet;
import java.util.Map;

/**
 * Enumarates possible minutiae order for CBEFF XML record.
 */
public enum FMCRMinutiaOrder implements NEnum {

	/**
	 * No minutiae order described.
	 */
	NONE(0),

	/**
	 * Ascending minutiae order.
	 */
	ASCENDING(1),

	/**
	 * Descending minutiae order.
	 */
	DESCENDING(2),

	/**
	 * Cartesian order with X coordinate ascending.
	 */
	CARTESIAN_XY(4),

	/**
	 * Cartesian order with Y coordinate ascending.
	 */
	CARTESIAN_YX(8),

	/**
	 * Angle order, increasing clockwise when positive y axis is down.
	 */
	ANGLE(12),

	/**
	 * Polar order, initialised at rightmost point and turning anticlockwise, with radius increasing at coincidences.
	 */
	POLAR(16),

	/**
	 * Cartesian, Angle or Polar order, with additional hint that either X or Y coordinate is column extention.
	 */
	X_OR_Y_COORDINATE_EXTENTION(32);

	/**
	 * The codes work like bits. NONE is 0 and has no bit set. ANGLE is 12, which is CARTESIAN_XY 4
	 * plus CARTESIAN_YX 8, so any integer holding both of those bits also matches ANGLE's bits.
	 */
	private final int value;

	FMCRMinutiaOrder(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * This map is filled during class initialization. Java creates the enum constants first, so
	 * every constant is present when the map is built, and get and getSet resolve values only
	 * through it.
	 */
	private static final Map<Integer, FMCRMinutiaOrder> LOOKUP = NTypes.getEnumMap(FMCRMinutiaOrder.class);

	/**
	 * Gets the {@link FMCRMinutiaOrder} corresponding to specified value.
	 * 
	 * @param value
	 *          The value of the {@link FMCRMinutiaOrder} to get.
	 * @return The {@link FMCRMinutiaOrder} corresponding to specified value.
	 */
	public static FMCRMinutiaOrder get(int value) {
		return NTypes.getEnum(value, LOOKUP);
	}

	/**
	 * Gets {@link EnumSet} of {@link FMCRMinutiaOrder} set in a single integer.
	 * 
	 * @param value The integer value where bits specify which {@link FMCRMinutiaOrder} to get.
	 * @return {@link EnumSet} of {@link FMCRMinutiaOrder} set in a single integer.
	 */
	public static EnumSet<FMCRMinutiaOrder> getSet(int value) {
		return NTypes.getEnumSet(value, LOOKUP, FMCRMinutiaOrder.class);
	}

	private static native int FmcrMinutiaOrderTypeOf(HNObjectByReference ppTypeN);
	/**
	 * Returns native type.
	 * @return native type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		// The status is checked before the handle is read, so a call that fails never reaches the
		// release in the finally block.
		NResult.check(FmcrMinutiaOrderTypeOf(hType));
		HNObject hValue = hType.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// The returned object owns the handle; release it only if wrapping failed.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	static {
		// This binds the native methods to the biometrics library when the class loads, before
		// nativeTypeOf or the callback given to NTypeMap can call FmcrMinutiaOrderTypeOf.
		Native.register(FMCRMinutiaOrder.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference handleRef) {
				return FmcrMinutiaOrderTypeOf(handleRef);
			}
		}, FMCRMinutiaOrder.class);
	}
}
