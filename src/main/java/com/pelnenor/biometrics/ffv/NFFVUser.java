/*
 * Wraps native user handles, with no public constructor, so instances come only from the factory
 * registered with NTypeMap. The natives bind to NBiometricClient's library, not to the NBiometrics
 * library that the other wrappers use.
 */
package com.pelnenor.biometrics.ffv;

import com.pelnenor.biometrics.client.NBiometricClient;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * A user enrolled in the fingerprint verification database.
 */
public final class NFFVUser extends NObject {

	static {
		// The type lookup must exist in NBiometricClient.NATIVE_LIBRARY, because this registration
		// binds to that library.
		Native.register(NFFVUser.class, NBiometricClient.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NffvUserTypeOf(hType);
			}
		}, NFFVUser.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// Wraps an existing handle without claiming it.
				return new NFFVUser(handle, false);
			}
		});
	}

	private static native int NffvUserTypeOf(HNObjectByReference typePointer);

	private NFFVUser(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * The handle is cleared after a successful wrap, so the finally block releases it only when
	 * fromHandle throws.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NffvUserTypeOf(hType));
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
