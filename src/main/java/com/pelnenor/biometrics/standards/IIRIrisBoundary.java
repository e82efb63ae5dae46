/*
 * Links enum constants to native integer codes and supplies the enum's native type. When the class
 * loads, JNA binds its native method and NTypeMap receives a callback that reports the native
 * type. Callers convert codes with get, read them back with getValue, and obtain a wrapped type
 * handle from nativeTypeOf.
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

public enum IIRIrisBoundary implements NEnum {

	UNDEFINED(0),
	PROCESSED(1),
	;

	private static final Map<Integer, IIRIrisBoundary> lookup = NTypes.<IIRIrisBoundary> getEnumMap(IIRIrisBoundary.class);

	static {
		Native.register(IIRIrisBoundary.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference value) {
				return IirIrisBoundaryTypeOf(value);
			}
		}, IIRIrisBoundary.class);
	}

	private int value;

	private IIRIrisBoundary(int value) {
		this.value = value;
	}

	private static native int IirIrisBoundaryTypeOf(HNObjectByReference value);

	public static IIRIrisBoundary get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference value = new HNObjectByReference();
		// If the native call reports failure, check throws before the handle is read, so nothing
		// is wrapped or released.
		NResult.check(IirIrisBoundaryTypeOf(value));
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

	/**
	 * This is the inverse of get: PROCESSED gives 1, and get(1) gives PROCESSED.
	 */
	public int getValue() {
		return value;
	}
}
