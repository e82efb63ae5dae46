/*
 * Binds this class's native functions and registers it in the type map, so a native handle of this
 * type is wrapped as an NEMatchingDetails; nativeTypeOf fetches the type handle and wraps it as an
 * NType.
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

public final class NEMatchingDetails extends NXMatchingDetails {

	static {
		Native.register(NEMatchingDetails.class, NBiometrics.NATIVE_LIBRARY);
		// Maps the native type lookup to this class and supplies the factory that wraps a handle.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference phObject) {
				return NEMatchingDetailsTypeOf(phObject);
			}
		}, NEMatchingDetails.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject hObject) {
				return new NEMatchingDetails(hObject, false);
			}
		});
	}

	private NEMatchingDetails(HNObject handle, boolean ownsHandle) {
		super(handle, false);
	}

	private static native int NEMatchingDetailsTypeOf(HNObjectByReference phType);
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		// A failing status stops here, before phType is read.
		NResult.check(NEMatchingDetailsTypeOf(phType));
		HNObject handle = phType.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			// The returned type now owns the handle, so it must not be released here.
			handle = null;
			return type;
		} finally {
			// On success handle is already null; if fromHandle threw, it still holds the handle,
			// which is released here.
			unref(handle);
		}
	}
}
