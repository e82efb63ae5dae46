/*
 * Wraps a native ANSI/NIST field object and registers it with the type map, together with a
 * factory that builds the Java wrapper around an existing handle, listing the subfield class
 * alongside. The constructor is private, so wrappers come only from that factory. nativeTypeOf
 * asks the library for the field's native type and hands the returned handle to an NType.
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
 * Field of an ANSI/NIST record; owner of its subfields.
 */
public final class ANField extends NObject {

	static {
		Native.register(ANField.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANFieldTypeOf(hType);
			}
		}, ANField.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new ANField(handle, false);
			}
		}, ANSubField.class);
	}

	private static native int ANFieldTypeOf(HNObjectByReference typePointer);

	private ANField(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANFieldTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			// Cleared once the NType holds the handle, so the finally block passes null instead of
			// releasing it; if fromHandle throws, the handle is still set and gets released.
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}
}
