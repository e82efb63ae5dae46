/*
 * Mirrors a native integer enumeration as three constants numbered 0 to 2. get maps a native
 * integer back to a constant through a lookup map built from the constants, and getValue returns
 * it. The static block binds the native type function and registers the enum with NTypeMap so
 * generic code can convert values of this type.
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

public enum ANSubjectStatusCode implements NEnum {

	UNKNOWN(0),
	LIVING_PERSON(1),
	NON_LIVING_PERSON(2);

	private int value;

	public static NType nativeTypeOf() {
		HNObjectByReference hValue = new HNObjectByReference();
		NResult.check(ANSubjectStatusCodeTypeOf(hValue));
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

	private static native int ANSubjectStatusCodeTypeOf(HNObjectByReference type);

	/**
	 * Filled from the constants' integers when the class initializes; get(0) returns UNKNOWN.
	 */
	private static final Map<Integer, ANSubjectStatusCode> lookup = NTypes.getEnumMap(ANSubjectStatusCode.class);

	public static ANSubjectStatusCode get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	static {
		// Binds ANSubjectStatusCodeTypeOf to the library so the registered callback and
		// nativeTypeOf can call it.
		Native.register(ANSubjectStatusCode.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeRef) {
				return ANSubjectStatusCodeTypeOf(typeRef);
			}
		}, ANSubjectStatusCode.class);
	}

	private ANSubjectStatusCode(int value) {
		this.value = value;
	}

}
