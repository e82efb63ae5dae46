package com.pelnenor.biometrics;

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
 * Enum for gender.
 */
public enum NGender implements NEnum {
	/**
	 * No gender value was specified.
	 */
	UNSPECIFIED(0),
	/**
	 * Gender is male.
	 */
	MALE(1),
	/**
	 * Gender is female
	 */
	FEMALE(2),
	/**
	 * Gender is unknown.
	 */
	UNKNOWN(255);

	/**
	 * Members are found by their integer value through this map, not by ordinal. UNKNOWN is 255
	 * while its ordinal is 3, so get(255) only works through the map.
	 */
	private static final Map<Integer, NGender> lookup = NTypes.getEnumMap(NGender.class);

	private int value;

	static {
		// Native methods are bound before the type registration, because its typeOf calls
		// NGenderTypeOf.
		Native.register(NGender.class, NBiometrics.NATIVE_LIBRARY);

		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pNewType) {
				return NGenderTypeOf(pNewType);
			}
		}, NGender.class);
	}

	private NGender(int value) {
		this.value = value;
	}

	private static native int NGenderTypeOf(HNObjectByReference objectType);

	/**
	 * Gets <code>NGender</code> of specified integral value.
	 *
	 * @param value Integral value.
	 * @return <code>NGender</code>
	 */
	public static NGender get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Retrieves new type for the NGender class.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference pType = new HNObjectByReference();
		NResult.check(NGenderTypeOf(pType));
		HNObject handle = pType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// The handle is released only if wrapping it fails.
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	@Override
	public int getValue() {
		return value;
	}
}
