/*
 * Enumerates two signature kinds, each carrying the integer code used across the native boundary,
 * for example OFFICIAL carries 1. The static block registers the enum with NTypeMap, and get turns
 * codes back into constants through a lookup map built once during class initialization.
 * nativeTypeOf returns the native type handle wrapped as an NType.
 */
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

public enum ANSignatureType implements NEnum {

	/**
	 * Subject signature.
	 */
	SUBJECT(0),

	/**
	 * Official signature.
	 */
	OFFICIAL(1);

	static {
		// Java constructs enum constants before this block runs, so SUBJECT and OFFICIAL already
		// exist when the enum is registered.
		Native.register(ANSignatureType.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return ANSignatureTypeTypeOf(phType);
			}
		}, ANSignatureType.class);
	}

	private int value;

	private ANSignatureType(int n) {
		value = n;
	}

	/**
	 * Declared after the static block, so the map is built after registration and after both
	 * constants exist.
	 */
	private static final Map<Integer, ANSignatureType> lookup = NTypes.getEnumMap(ANSignatureType.class);

	/**
	 * @param value
	 * @return Signature type by <code>value</code> parameter value, or <code>null</code> if it was not defined.
	 */
	public static ANSignatureType get(int value) {
		// Looks the code up in the map built at class load rather than scanning values().
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * @see com.pelnenor.lang.NEnum#getValue()
	 */
	@Override
	public int getValue() {
		return value;
	}

	private static native int ANSignatureTypeTypeOf(HNObjectByReference phType);

	public static NType nativeTypeOf() {
		NType handle = null;
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(ANSignatureTypeTypeOf(phType));
		HNObject hType = phType.getValue();
		try {
			handle = NObject.fromHandle(hType, true, true, NType.class);
			// the returned object now owns the handle
			hType = null;
		} finally {
			NObject.unref(hType);
		}
		return handle;
	}
}
