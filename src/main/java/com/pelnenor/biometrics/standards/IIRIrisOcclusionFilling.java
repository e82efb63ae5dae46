/*
 * Holds enum constants tied to native integer codes and a way to reach the enum's native type.
 * Static initialization binds the native method with JNA and hands NTypeMap a callback onto it.
 * get maps a code to its constant via a lookup table, while nativeTypeOf fetches a native type
 * handle, checks the result and wraps it as an NType.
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

public enum IIRIrisOcclusionFilling implements NEnum {

	ZERO(0),
	UNIT(1),
	;

	/**
	 * Static initializers run in textual order, so this map is filled after the constants and
	 * before the static block, and get can use it as soon as the class is initialized.
	 */
	private static final Map<Integer, IIRIrisOcclusionFilling> lookup = NTypes.<IIRIrisOcclusionFilling> getEnumMap(IIRIrisOcclusionFilling.class);

	static {
		Native.register(IIRIrisOcclusionFilling.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference value) {
				return IirIrisOcclusionFillingTypeOf(value);
			}
		}, IIRIrisOcclusionFilling.class);
	}

	private int value;

	private IIRIrisOcclusionFilling(int value) {
		this.value = value;
	}

	private static native int IirIrisOcclusionFillingTypeOf(HNObjectByReference value);

	public static IIRIrisOcclusionFilling get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference value = new HNObjectByReference();
		NResult.check(IirIrisOcclusionFillingTypeOf(value));
		HNObject h = value.getValue();
		try {
			NType result = NObject.fromHandle(h, true, true, NType.class);
			// The returned object now owns the handle
			h = null;
			return result;
		} finally {
			// This runs on both paths, and only a failed wrap leaves h non-null for release.
			NObject.unref(h);
		}
	}

	public int getValue() {
		return value;
	}
}
