/*
 * Mirrors a native integer enumeration as four constants numbered 0 to 3. get turns a native
 * integer back into its constant through a lookup map built from the constants, getValue gives the
 * integer back, and the static block binds the native type function and registers the enum with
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

public enum ANSubjectBodyClassCode implements NEnum {

	UNSPECIFIED(0),
	NATURAL_TISSUE(1),
	DECOMPOSED(2),
	SKELETAL(3);

	private int value;

	public static NType nativeTypeOf() {
		HNObjectByReference hValue = new HNObjectByReference();
		NResult.check(ANSubjectBodyClassCodeTypeOf(hValue));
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

	private static native int ANSubjectBodyClassCodeTypeOf(HNObjectByReference type);

	/**
	 * Built when the class initializes, after the constants exist; get(2), for example, returns
	 * DECOMPOSED.
	 */
	private static final Map<Integer, ANSubjectBodyClassCode> lookup = NTypes.getEnumMap(ANSubjectBodyClassCode.class);

	public static ANSubjectBodyClassCode get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	static {
		// Binds ANSubjectBodyClassCodeTypeOf to the library before nativeTypeOf or NTypeMap can
		// call it.
		Native.register(ANSubjectBodyClassCode.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeRef) {
				return ANSubjectBodyClassCodeTypeOf(typeRef);
			}
		}, ANSubjectBodyClassCode.class);
	}

	private ANSubjectBodyClassCode(int value) {
		this.value = value;
	}

}
