/*
 * Subclass of NXMatchingDetails that adds no members of its own. Its static block binds the
 * natives and registers the class with NTypeMap, so native handles of this type are wrapped as
 * NLMatchingDetails. nativeTypeOf returns the native type description wrapped as an NType.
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
 * NL specific matching details.
 */
public final class NLMatchingDetails extends NXMatchingDetails {

	static {
		Native.register(NLMatchingDetails.class, NBiometrics.NATIVE_LIBRARY);
		// The constructor is private, so instances come only from this factory. The factory passes
		// claimHandle false; NObject.fromHandle then claims the handle.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference result) {
				return NLMatchingDetailsTypeOf(result);
			}
		}, NLMatchingDetails.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NLMatchingDetails(handle, false);
			}
		});
	}

	private static native int NLMatchingDetailsTypeOf(HNObjectByReference result);

	/**
	 * NResult.check throws before the reference is read if the native call fails. The handle is
	 * passed to NObject.unref in the finally block unless it was nulled after a successful wrap.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NLMatchingDetailsTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Passes the handle and claim flag straight to NXMatchingDetails.
	 */
	private NLMatchingDetails(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
