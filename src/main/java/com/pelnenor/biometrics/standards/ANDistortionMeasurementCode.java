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

import java.util.Map;

/**
 * Codes for how a distortion was measured.
 */
public enum ANDistortionMeasurementCode implements NEnum {

	/**
	 * Estimated.
	 */
	ESTIMATED(1),
	/**
	 * Calculated.
	 */
	CALCULATED(2);

	/**
	 * Constants are constructed before this field, so the map holds values 1 and 2. Value 0 has no
	 * constant.
	 */
	private static final Map<Integer, ANDistortionMeasurementCode> lookup = NTypes.getEnumMap(ANDistortionMeasurementCode.class);
	private int value;

	static {
		// Binds the native method on class initialization, ahead of any call made through the type
		// map callback.
		Native.register(ANDistortionMeasurementCode.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				// Called lazily by the type map, not during this static block.
				return ANDistortionMeasurementCodeTypeOf(phType);
			}
		}, ANDistortionMeasurementCode.class);
	}

	private ANDistortionMeasurementCode(int value) {
		this.value = value;
	}

	/**
	 * Gets the int value of the constant.
	 * @return an int value representation.
	 */
	@Override
	public int getValue() {
		return value;
	}

	private static native int ANDistortionMeasurementCodeTypeOf(HNObjectByReference phType);

	/**
	 * Returns an enum constant for the specified value.
	 * @param value an int value of the enum constant to be returned.
	 * @return an enum constant with the specified value behind it.
	 */
	public static ANDistortionMeasurementCode get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Gets the native type of this type.
	 * @return the native type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		int result = ANDistortionMeasurementCodeTypeOf(phType);
		// The handle is read only after this check has passed.
		NResult.check(result);
		HNObject hType = phType.getValue();
		try {
			// If this throws, hType keeps the raw handle so the finally block can release it.
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// Ownership of the handle has passed to the returned object
			hType = null;
			// The returned NType owns the handle from here on, and hType was cleared so the
			// finally block leaves it alone.
			return type;
		} finally {
			NObject.unref(hType);
		}
	}
}
