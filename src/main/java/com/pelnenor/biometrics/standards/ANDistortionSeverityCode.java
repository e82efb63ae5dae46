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
 * Distortion severity codes.
 */
public enum ANDistortionSeverityCode implements NEnum {

	/**
	 * Mild.
	 */
	MILD(1),
	/**
	 * Moderate.
	 */
	MODERATE(2),
	/**
	 * Severe.
	 */
	SEVERE(3);

	/**
	 * Built after the constants, so the map holds values 1 to 3 with no constant for 0. The codes
	 * rise with severity: MILD 1, SEVERE 3.
	 */
	private static final Map<Integer, ANDistortionSeverityCode> lookup = NTypes.getEnumMap(ANDistortionSeverityCode.class);
	private int value;

	static {
		// Binds the native method at class initialization, before the type map callback can invoke
		// it.
		Native.register(ANDistortionSeverityCode.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				// Deferred until the type map requests the native type.
				return ANDistortionSeverityCodeTypeOf(phType);
			}
		}, ANDistortionSeverityCode.class);
	}

	private ANDistortionSeverityCode(int value) {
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

	private static native int ANDistortionSeverityCodeTypeOf(HNObjectByReference phType);

	/**
	 * Returns an enum constant for the specified value.
	 * @param value an int value of the enum constant to be returned.
	 * @return an enum constant with the specified value behind it.
	 */
	public static ANDistortionSeverityCode get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Gets the native type of this type.
	 * @return the native type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		int result = ANDistortionSeverityCodeTypeOf(phType);
		// Checked before phType is read, so a failed call never yields a wrapped handle.
		NResult.check(result);
		HNObject hType = phType.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// Ownership of the handle has passed to the returned object
			hType = null;
			return type;
		} finally {
			// Null after the hand-off. It is still the raw handle only when fromHandle threw.
			NObject.unref(hType);
		}
	}
}
