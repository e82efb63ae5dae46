/*
 * Mirrors a native integer enumeration as three constants numbered 0 to 2. get maps a native
 * integer to its constant through a lookup map built from the constants, getValue returns the
 * integer, and the static block binds the native type function and registers the enum with
 * NTypeMap.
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

public enum ANSubjectBodyStatusCode implements NEnum {

	UNSPECIFIED(0),
	WHOLE(1),
	FRAGMENT(2);

	private int value;

	public static NType nativeTypeOf() {
		HNObjectByReference hValue = new HNObjectByReference();
		NResult.check(ANSubjectBodyStatusCodeTypeOf(hValue));
		HNObject hType = hValue.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// the returned type now owns the handle
			hType = null;
			return type;
		} finally {
			NObject.unref(hType);
		}
	}

	@Override
	public int getValue() {
		return value;
	}

	private static native int ANSubjectBodyStatusCodeTypeOf(HNObjectByReference type);

	/**
	 * Keyed by each constant's integer, so get(1) returns WHOLE.
	 */
	private static final Map<Integer, ANSubjectBodyStatusCode> lookup = NTypes.getEnumMap(ANSubjectBodyStatusCode.class);

	public static ANSubjectBodyStatusCode get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	static {
		// Binds the declared native method to the biometrics library before it is first called.
		Native.register(ANSubjectBodyStatusCode.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeRef) {
				return ANSubjectBodyStatusCodeTypeOf(typeRef);
			}
		}, ANSubjectBodyStatusCode.class);
	}

	private ANSubjectBodyStatusCode(int value) {
		this.value = value;
	}

}
