/*
 * Java wrapper for a native licensed-product object. The static initialiser binds the type query
 * to the licensing library and registers the class with NTypeMap together with a factory. NObject
 * can then wrap handles of this native type that it meets elsewhere; the factory passes false for
 * claimHandle.
 */
package com.pelnenor.licensing;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * A licensed product held by a dongle or an update ticket.
 */
public final class NLicenseProductInfo extends NObject {

	static {
		Native.register(NLicenseProductInfo.class, NLicensing.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference phType) {
				return NLicenseProductInfoTypeOf(phType);
			}
		}, NLicenseProductInfo.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NLicenseProductInfo(handle, false);
			}
		});
	}

	private NLicenseProductInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	private static native int NLicenseProductInfoTypeOf(HNObjectByReference phType);
}
