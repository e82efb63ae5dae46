/*
 * Wraps a native toe object as a friction-ridge subtype, binding its native functions and
 * registering a factory so existing handles are wrapped as NToe. New instances own a handle from
 * NToeCreate, while factory-made ones do not claim the handle they wrap.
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

final class NToe extends NFrictionRidge {

	static {
		Native.register(NToe.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference type) {
				return NToeTypeOf(type);
			}
		}, NToe.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NToe(handle, false);
			}
		});
	}

	private static native int NToeCreate(HNObjectByReference toe);

	private static native int NToeTypeOf(HNObjectByReference type);

	// ===========================================================
	// Private static methods
	// ===========================================================

	private static HNObject create() {
		HNObjectByReference h = new HNObjectByReference();
		// The handle written by NToeCreate becomes the new instance's handle.
		NResult.check(NToeCreate(h));
		return h.getValue();
	}

	// ===========================================================
	// Constructor
	// ===========================================================

	public NToe() {
		this(create(), true);
	}

	private NToe(HNObject handle, boolean claimHandle) {
		// claimHandle is passed straight to NFrictionRidge; it is true only from the public
		// constructor.
		super(handle, claimHandle);
	}

	// ===========================================================
	// Public static methods
	// ===========================================================

	public static NType nativeTypeOf() {
		HNObjectByReference type = new HNObjectByReference();
		NResult.check(NToeTypeOf(type));
		HNObject value = type.getValue();
		try {
			// On failure value still holds the handle and the finally block releases it; on
			// success it is cleared first.
			NType result = NObject.fromHandle(value, true, true, NType.class);
			// ownership passed to the result; only release the handle on failure
			value = null;
			return result;
		} finally {
			NObject.unref(value);
		}
	}

}
