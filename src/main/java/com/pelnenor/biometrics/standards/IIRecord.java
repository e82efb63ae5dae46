/*
 * Wraps a native iris record handle as an NObject. The static block binds the native functions and
 * registers three things with NTypeMap: the type query, a factory that wraps handles with
 * claimHandle false, and IIRIrisImage as the related type. nativeTypeOf fetches the library's type
 * object and wraps it as an NType.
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
 * Iris image record; owner of its iris images.
 */
public final class IIRecord extends NObject {

	static {
		Native.register(IIRecord.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return IIRecordTypeOf(hType);
			}
		}, IIRecord.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new IIRecord(handle, false);
			}
		}, IIRIrisImage.class);
	}

	private static native int IIRecordTypeOf(HNObjectByReference typePointer);

	private IIRecord(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(IIRecordTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			// Clearing the local hands ownership to the NType, so the finally block releases the
			// handle only when fromHandle throws.
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}
}
