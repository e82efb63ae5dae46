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
 * Type of emitted ANTemplate binary.
 */
public enum ANEncodingType implements NEnum {

	/**
	 * Standard ANTemplate encoding scheme.
	 */
	TRADITIONAL(0),
	/**
	 * NIEM XML.
	 */
	NIEM_XML(1);

	/**
	 * Constants are built before this map, so it holds 0 (TRADITIONAL) and 1 (NIEM_XML).
	 */
	private static final Map<Integer, ANEncodingType> lookup = NTypes.getEnumMap(ANEncodingType.class);
	private int value;

	static {
		// Binds the native method at class initialization, before the callback can call it.
		Native.register(ANEncodingType.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return ANEncodingTypeTypeOf(phType);
			}
		}, ANEncodingType.class);
	}

	/**
	 * Enum constructors are implicitly private, so leaving out the modifier behaves the same as in
	 * the other enums.
	 */
	ANEncodingType(int value) {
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

	private static native int ANEncodingTypeTypeOf(HNObjectByReference phType);

	/**
	 * Returns an enum constant for the specified value.
	 * @param value an int value of the enum constant to be returned.
	 * @return an enum constant with the specified value behind it.
	 */
	public static ANEncodingType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Gets the native type of this type.
	 * @return the native type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		int result = ANEncodingTypeTypeOf(phType);
		// The handle is read only after the result passes this check.
		NResult.check(result);
		HNObject hType = phType.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// Ownership of the handle has passed to the returned object
			hType = null;
			return type;
		} finally {
			// hType is still set only if fromHandle threw. Otherwise it is null and the owned
			// handle is left alone.
			NObject.unref(hType);
		}
	}
}
