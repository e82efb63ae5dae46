/*
 * Enumerates template size levels, each tied to an int code, and registers the enum with the
 * native type map so values can be matched to the library's type. The static block binds the
 * native type function, lookup maps codes to constants, and get converts a code back into a
 * constant.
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

public enum NTemplateSize implements NEnum {

	COMPACT(0),
	SMALL(64),
	MEDIUM(128),
	LARGE(256);

	static {
		Native.register(NTemplateSize.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference type) {
				return NTemplateSizeTypeOf(type);
			}
		}, NTemplateSize.class);
	}

	private static native int NTemplateSizeTypeOf(HNObjectByReference type);

	// ===========================================================
	// Private static fields
	// ===========================================================

	private static final Map<Integer, NTemplateSize> lookup = NTypes.getEnumMap(NTemplateSize.class);

	/**
	 * The code returned by getValue and used as the key in lookup.
	 */
	private int value;

	// ===========================================================
	// Constructors
	// ===========================================================

	private NTemplateSize(int value) {
		this.value = value;
	}

	// ===========================================================
	// Public static methods
	// ===========================================================

	public static NTemplateSize get(int value) {
		// Resolution goes through the lookup map built from all constants at class initialization;
		// the result for a code not listed, such as 32, depends on NTypes.getEnum.
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference type = new HNObjectByReference();
		NResult.check(NTemplateSizeTypeOf(type));
		HNObject value = type.getValue();
		try {
			// If wrapping fails the handle is still held in value and released in finally.
			NType result = NObject.fromHandle(value, true, true, NType.class);
			// ownership passed to the result; only release the handle on failure
			value = null;
			return result;
		} finally {
			NObject.unref(value);
		}
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	@Override
	public int getValue() {
		return value;
	}

}
