/*
 * Binds enum constants to native integer codes and provides the enum's native type object. At
 * class load, JNA registers the native method and NTypeMap gets a callback that calls it. get
 * looks constants up by code in a map, and nativeTypeOf checks the native result before wrapping
 * the returned handle.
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

public enum IIRPreviousCompression implements NEnum {

	UNDEFINED(0),
	LOSSLESSORNONE(1),
	LOSSY(2),
	;

	/**
	 * Keyed by each constant's code, so 0, 1 and 2 map to UNDEFINED, LOSSLESSORNONE and LOSSY.
	 */
	private static final Map<Integer, IIRPreviousCompression> lookup = NTypes.<IIRPreviousCompression> getEnumMap(IIRPreviousCompression.class);

	static {
		Native.register(IIRPreviousCompression.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference value) {
				return IirPreviousCompressionTypeOf(value);
			}
		}, IIRPreviousCompression.class);
	}

	private int value;

	private IIRPreviousCompression(int value) {
		this.value = value;
	}

	private static native int IirPreviousCompressionTypeOf(HNObjectByReference value);

	public static IIRPreviousCompression get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference value = new HNObjectByReference();
		NResult.check(IirPreviousCompressionTypeOf(value));
		HNObject h = value.getValue();
		try {
			NType result = NObject.fromHandle(h, true, true, NType.class);
			// The returned object now owns the handle
			h = null;
			return result;
		} finally {
			// This runs on both paths, and because h is cleared only after fromHandle returns, the
			// handle is released here only when wrapping fails.
			NObject.unref(h);
		}
	}

	public int getValue() {
		return value;
	}
}
