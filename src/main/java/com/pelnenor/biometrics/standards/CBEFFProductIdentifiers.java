/*
 * Holds CBEFF product identifier constants and links this class to its native type. Class loading
 * binds the native method through JNA and registers a type-of callback in NTypeMap. nativeTypeOf
 * asks the native library for the type handle and wraps it as an NType.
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
 * Specifies CBEFF product identifiers.
 */
public final class CBEFFProductIdentifiers {

	static {
		// Binds this class's native method declarations to the biometrics library, before the
		// callback registered below can call them.
		Native.register(CBEFFProductIdentifiers.class, NBiometrics.NATIVE_LIBRARY);

		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference refCbeffProductType) {
				return CbeffProductIdentifiersTypeOf(refCbeffProductType);
			}
		}, CBEFFProductIdentifiers.class);
	}
	/**
	 * CBEFF product identifier for an unknown vendor and unknown product.
	 */
	public static final short VENDOR_UNKNOWN_PRODUCT_UNKNOWN = (short)0x0001;

	private static native int CbeffProductIdentifiersTypeOf(HNObjectByReference refCbeffProductIdentifiersType);

	public static NType nativeTypeOf() {
		HNObjectByReference refTypeType = new HNObjectByReference();
		NResult.check(CbeffProductIdentifiersTypeOf(refTypeType));

		HNObject handle = refTypeType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// Ownership of the handle passes to the returned object
			handle = null;
			return type;
		} finally {
			// The handle is still set here only if fromHandle threw, so it is released instead of
			// leaking.
			NObject.unref(handle);
		}
	}
}
