/*
 * Wraps native matching-details handles; it has no public constructor, so instances arise only
 * through the factory registered with NTypeMap. The static block binds the native type lookup, and
 * nativeTypeOf wraps the resulting handle as an NType.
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
 * Details of a match between two subjects, as returned with a matching result.
 */
public final class NMatchingDetails extends NObject {

	static {
		Native.register(NMatchingDetails.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NMatchingDetailsTypeOf(hType);
			}
		}, NMatchingDetails.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// Wraps a handle that already exists, passing false for claimHandle.
				return new NMatchingDetails(handle, false);
			}
		});
	}

	private static native int NMatchingDetailsTypeOf(HNObjectByReference typePointer);

	private NMatchingDetails(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * The handle is set to null once fromHandle has succeeded, so the finally block releases it
	 * only when the wrap throws.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NMatchingDetailsTypeOf(hType));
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
