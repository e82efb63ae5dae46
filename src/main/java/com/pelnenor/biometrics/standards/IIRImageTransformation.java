/*
 * Pairs each constant with a native integer code and gives access to the enum's native type
 * object. Class loading binds the native type-of function via JNA and registers a callback for it
 * with NTypeMap. get turns a code back into a constant through a prebuilt map, and nativeTypeOf
 * asks the native side for a type handle and wraps it.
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

public enum IIRImageTransformation implements NEnum {

	UNDEFINED(0),
	STANDARD(1),
	;

	private static final Map<Integer, IIRImageTransformation> lookup = NTypes.<IIRImageTransformation> getEnumMap(IIRImageTransformation.class);

	static {
		// Binding has to come first, because the callback registered next calls the native method,
		// which JNA can only invoke once it is registered.
		Native.register(IIRImageTransformation.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference value) {
				return IirImageTransformationTypeOf(value);
			}
		}, IIRImageTransformation.class);
	}

	private int value;

	private IIRImageTransformation(int value) {
		this.value = value;
	}

	private static native int IirImageTransformationTypeOf(HNObjectByReference value);

	public static IIRImageTransformation get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference value = new HNObjectByReference();
		NResult.check(IirImageTransformationTypeOf(value));
		HNObject h = value.getValue();
		try {
			NType result = NObject.fromHandle(h, true, true, NType.class);
			// The returned object now owns the handle
			h = null;
			return result;
		} finally {
			// The finally block gets null after a successful wrap, so the handle is released here
			// only when fromHandle throws.
			NObject.unref(h);
		}
	}

	public int getValue() {
		return value;
	}
}
