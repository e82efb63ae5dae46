/*
 * Associates each constant with a native integer code and exposes the enum's native type. Loading
 * the class registers the native method through JNA and gives NTypeMap a callback that returns the
 * type. get performs code-to-constant lookup through a map, and nativeTypeOf wraps the handle
 * returned by the native function.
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

public enum IIRIrisOcclusions implements NEnum {

	UNDEFINED(0),
	BASE(1),
	;

	private static final Map<Integer, IIRIrisOcclusions> lookup = NTypes.<IIRIrisOcclusions> getEnumMap(IIRIrisOcclusions.class);

	static {
		Native.register(IIRIrisOcclusions.class, NBiometrics.NATIVE_LIBRARY);
		// The callback lets NTypeMap query this enum's native type later, through the same native
		// function that nativeTypeOf uses.
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference value) {
				return IirIrisOcclusionsTypeOf(value);
			}
		}, IIRIrisOcclusions.class);
	}

	private int value;

	private IIRIrisOcclusions(int value) {
		this.value = value;
	}

	private static native int IirIrisOcclusionsTypeOf(HNObjectByReference value);

	/**
	 * For example, get(1) returns BASE, because the lookup key is the code passed to the
	 * constructor.
	 */
	public static IIRIrisOcclusions get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference value = new HNObjectByReference();
		NResult.check(IirIrisOcclusionsTypeOf(value));
		HNObject h = value.getValue();
		try {
			NType result = NObject.fromHandle(h, true, true, NType.class);
			// The returned object now owns the handle
			h = null;
			return result;
		} finally {
			NObject.unref(h);
		}
	}

	public int getValue() {
		return value;
	}
}
