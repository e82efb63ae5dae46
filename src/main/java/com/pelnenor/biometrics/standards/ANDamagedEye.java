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
 * Damaged eye codes.
 */
public enum ANDamagedEye implements NEnum {

	/**
	 * Not specified.
	 */
	UNSPECIFIED(0),
	/**
	 * Damaged Eye Missing.
	 */
	MISSING(1),
	/**
	 * Damaged Eye Unable to Capture.
	 */
	UNABLE_TO_CAPTURE(2);

	/**
	 * Enum constants are built before static fields, so each constant's value is already set when
	 * this lookup map is built.
	 */
	private static final Map<Integer, ANDamagedEye> lookup = NTypes.getEnumMap(ANDamagedEye.class);
	private int value;

	static {
		// Binds this class's native method to the library when the class is initialized, before
		// ANDamagedEyeTypeOf can first be called.
		Native.register(ANDamagedEye.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				// Runs only when the type map asks for the native type, not at registration.
				return ANDamagedEyeTypeOf(phType);
			}
		}, ANDamagedEye.class);
	}

	private ANDamagedEye(int value) {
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

	private static native int ANDamagedEyeTypeOf(HNObjectByReference phType);

	/**
	 * Returns an enum constant for the specified value.
	 * @param value an int value of the enum constant to be returned.
	 * @return an enum constant with the specified value behind it.
	 */
	public static ANDamagedEye get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Gets the native type of this type.
	 * @return the native type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		int result = ANDamagedEyeTypeOf(phType);
		// The handle is read only after the result code has passed the check.
		NResult.check(result);
		HNObject hType = phType.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// Ownership of the handle has passed to the returned object
			hType = null;
			return type;
		} finally {
			// hType is null once ownership has moved; it still holds the raw handle only if
			// fromHandle threw.
			NObject.unref(hType);
		}
	}
}
