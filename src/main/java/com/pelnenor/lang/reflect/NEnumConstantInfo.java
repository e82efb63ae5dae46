/*
 * Wraps a native enum constant member descriptor and exposes its native type object and its value
 * as a plain Java object. The static block binds the native functions and registers this class's
 * type lookup and handle factory with NTypeMap. Each public method checks the native status with
 * NResult and then wraps the returned handle.
 */
package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NValue;
import com.sun.jna.Native;

public final class NEnumConstantInfo extends NMemberInfo {

	static {
		Native.register(NEnumConstantInfo.class, NCore.NATIVE_LIBRARY);

		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pTypeOf) {
				return NEnumConstantInfoTypeOf(pTypeOf);
			}
		}, NEnumConstantInfo.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NEnumConstantInfo(handle, false);
			}
		});
	}

	private NEnumConstantInfo(HNObject handle, boolean ref) {
		super(handle, ref);
	}

	private static native int NEnumConstantInfoGetValue(HNObject hType, HNObjectByReference pValue);

	private static native int NEnumConstantInfoTypeOf(HNObjectByReference pTypeOf);

	public static NType nativeTypeOf() {
		final HNObjectByReference pTypeOf = new HNObjectByReference();
		NResult.check(NEnumConstantInfoTypeOf(pTypeOf));
		HNObject hTypeOf = pTypeOf.getValue();
		try {
			final NType typeOf = NObject.fromHandle(hTypeOf, true, true, NType.class);
			// The handle is owned by the wrapper now; release it only if wrapping failed.
			hTypeOf = null;
			return typeOf;
		} finally {
			NObject.unref(hTypeOf);
		}
	}

	/**
	 * The value is wrapped as an NValue and converted with NValue.toObject. The NValue is disposed
	 * in the inner finally whether conversion returns or throws. The outer finally unrefs the raw
	 * handle only if wrapping failed.
	 */
	public Object getValue() {
		final HNObjectByReference pValue = new HNObjectByReference();
		NResult.check(NEnumConstantInfoGetValue(getHandle(), pValue));
		HNObject hValue = pValue.getValue();
		try {
			final NValue value = NObject.fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				return NValue.toObject(value);
			} finally {
				if (value != null) {
					value.dispose();
				}
			}
		} finally {
			NObject.unref(hValue);
		}
	}
}
