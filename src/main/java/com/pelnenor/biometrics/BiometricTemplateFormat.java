/*
 * Maps the native template-format enumeration onto Java constants, each carrying the integer code
 * the native library uses. Class initialization binds the native method and registers the enum
 * with NTypeMap. get turns a code back into a constant through a lookup map, and nativeTypeOf
 * returns the wrapped native type descriptor.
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

/** Specifies biometric template formats. */
public enum BiometricTemplateFormat implements NEnum {

	/** Proprietary SDK format. */
	PROPRIETARY(0),

	/** Compact match-on-card template format. */
	MOC_COMPACT(1),

	/** Normal match-on-card template format. */
	MOC_NORMAL(2);

	/**
	 * Enum constants are initialized before other static fields, so this map is built from
	 * constants that already exist; get depends on it.
	 */
	private static final Map<Integer, BiometricTemplateFormat> lookup = NTypes
			.getEnumMap(BiometricTemplateFormat.class);
	private int value;

	static {
		Native.register(BiometricTemplateFormat.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return BiometricTemplateFormatTypeOf(pType);
			}
		}, BiometricTemplateFormat.class);
	}

	private BiometricTemplateFormat(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	private static native int BiometricTemplateFormatTypeOf(HNObjectByReference pType);

	public static BiometricTemplateFormat get(int u) {
		return NTypes.getEnum(u, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rtype = new HNObjectByReference();
		NResult.check(BiometricTemplateFormatTypeOf(rtype));
		HNObject handle = rtype.getValue();
		// handle is cleared once the NType owns it, so the finally block unrefs it only when
		// fromHandle threw.
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

}
