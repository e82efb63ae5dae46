/*
 * Abstract base for per-modality matching details. It registers with NTypeMap together with
 * NLMatchingDetails, NEMatchingDetails and NSMatchingDetails. Unlike the concrete wrappers, it
 * registers no FromHandle factory. nativeTypeOf wraps the native type handle as an NType.
 */
package com.pelnenor.biometrics;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Base class of the matching details of one modality (face, iris, voice).
 */
public abstract class NXMatchingDetails extends NObject {

	static {
		Native.register(NXMatchingDetails.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NXMatchingDetailsTypeOf(hType);
			}
		}, NXMatchingDetails.class, NLMatchingDetails.class, NEMatchingDetails.class, NSMatchingDetails.class);
	}

	private static native int NXMatchingDetailsTypeOf(HNObjectByReference typePointer);

	/**
	 * Protected, so only subclasses pass a handle and its claim flag through to NObject.
	 */
	protected NXMatchingDetails(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * The handle is cleared after a successful wrap, so the finally block releases it only when
	 * fromHandle throws.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NXMatchingDetailsTypeOf(hType));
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
