/*
 * Wraps a native ANSI/NIST template and registers it with the type map, giving a factory that
 * wraps an existing handle and listing ANRecord.class with it. The constructor is private, so
 * templates come only through that factory. nativeTypeOf fetches the template's native type and
 * wraps the handle as an NType, clearing the local once the NType holds it.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * ANSI/NIST transaction: a template made of ANSI/NIST records.
 */
public final class ANTemplate extends NObject {

	static {
		Native.register(ANTemplate.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANTemplateTypeOf(hType);
			}
		}, ANTemplate.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new ANTemplate(handle, false);
			}
		}, ANRecord.class);
	}

	private static native int ANTemplateTypeOf(HNObjectByReference typePointer);

	private ANTemplate(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANTemplateTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}
}
