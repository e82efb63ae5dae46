/*
 * Enum that mirrors native database value-type codes and maps each constant to its native int and
 * back. A lookup map built from getValue resolves ints to constants. The static block binds the
 * native type-of function and registers the enum with NTypeMap.
 */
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

public enum NDBType implements NEnum {

	NONE(0), STRING(1), INTEGER(2), BLOB(4);

	/**
	 * Static fields initialize after the enum constants, so this map holds every constant, keyed
	 * by its value, before get can run.
	 */
	private static final Map<Integer, NDBType> lookup = NTypes.getEnumMap(NDBType.class);

	static {
		Native.register(NDBType.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference type) {
				return NDBTypeTypeOf(type);
			}
		}, NDBType.class);
	}

	private static native int NDBTypeTypeOf(HNObjectByReference pType);


	/**
	 * For example, get(4) returns BLOB. A code with no constant, such as 3, is left to
	 * NTypes.getEnum to handle.
	 */
	public static NDBType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Uses the same release-on-failure handle pattern as the other nativeTypeOf methods.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference pResult = new HNObjectByReference();
		NResult.check(NDBTypeTypeOf(pResult));
		HNObject value = pResult.getValue();
		try {
			NType type = NObject.fromHandle(value, true, true, NType.class);
			// ownership of the handle passed to the wrapper
			value = null;
			return type;
		} finally {
			NObject.unref(value);
		}
	}

	private int value;

	private NDBType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

}
