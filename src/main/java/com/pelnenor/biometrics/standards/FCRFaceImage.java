/*
 * Wraps a native face-image object handle as an NObject. The static block binds the native
 * functions and registers three things with NTypeMap: a type query, a factory that wraps existing
 * handles, and FCRecord as the related type. nativeTypeOf asks the library for the type and wraps
 * it as an NType.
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
 * Face image of a face record (FCRecord).
 */
public final class FCRFaceImage extends NObject {

	static {
		Native.register(FCRFaceImage.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return FcrFaceImageTypeOf(hType);
			}
		}, FCRFaceImage.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new FCRFaceImage(handle, false);
			}
		}, FCRecord.class);
	}

	private static native int FcrFaceImageTypeOf(HNObjectByReference typePointer);

	private FCRFaceImage(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(FcrFaceImageTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			// Clearing the local once fromHandle has taken the handle keeps the finally block from
			// unref-ing it; only a throw from fromHandle leaves it set for release.
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}
}
