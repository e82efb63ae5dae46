/*
 * Maps native integer codes to enum constants and exposes the matching native type object. Loading
 * the class binds its native method through JNA and registers the enum with NTypeMap. get resolves
 * a code through a map built from the constants, and nativeTypeOf wraps the native type handle in
 * an NType.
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

public enum IIRImageKind implements NEnum {

	UNCROPPED(1),
	VGA(2),
	CROPPED(3),
	CROPPEDANDMASKED(7),
	;

	/**
	 * Codes here are not contiguous, since 7 follows 3, so lookup goes by code rather than
	 * ordinal: get(7) yields CROPPEDANDMASKED, whose ordinal is 3.
	 */
	private static final Map<Integer, IIRImageKind> lookup = NTypes.<IIRImageKind> getEnumMap(IIRImageKind.class);

	static {
		Native.register(IIRImageKind.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference value) {
				return IirImageKindTypeOf(value);
			}
		}, IIRImageKind.class);
	}

	private int value;

	private IIRImageKind(int value) {
		this.value = value;
	}

	private static native int IirImageKindTypeOf(HNObjectByReference value);

	public static IIRImageKind get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference value = new HNObjectByReference();
		NResult.check(IirImageKindTypeOf(value));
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
