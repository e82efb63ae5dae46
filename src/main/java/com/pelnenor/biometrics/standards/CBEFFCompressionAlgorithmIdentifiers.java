/*
 * Holds 16-bit compression algorithm codes as short constants and exposes their native type. The
 * static block binds the native type-of function through JNA and registers the class with
 * NTypeMap.add, and nativeTypeOf checks and wraps the same native result as an NType.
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

public final class CBEFFCompressionAlgorithmIdentifiers {

	private static native int CbeffCompressionAlgorithmIdentifiersTypeOf(HNObjectByReference compressionAlgorithmIdentifiers);

	public static NType nativeTypeOf() {
		HNObjectByReference compressionAlgorithmIdentifiers = new HNObjectByReference();
		NResult.check(CbeffCompressionAlgorithmIdentifiersTypeOf(compressionAlgorithmIdentifiers));

		HNObject hValue = compressionAlgorithmIdentifiers.getValue();
		try {
			NType type = NObject.fromHandle(hValue, true, true, NType.class);
			// The handle is released here only if wrapping it failed
			hValue = null;
			return type;
		} finally {
			NObject.unref(hValue);
		}
	}

    /**
     * The int literal 0xFFFF8001 is cast to short, keeping only the low 16 bits, 0x8001, which as
     * a signed short is -32767. The other codes likewise end up as 0x8003, 0x8004 and 0x8007, all
     * negative, so compare them after masking with 0xFFFF if the other side is unsigned.
     */
    public static final short INCITS_TC_M1_BIOMETRICS_WSQ = (short)0xFFFF8001;
    public static final short INCITS_TC_M1_BIOMETRICS_JPEG = (short)0xFFFF8003;
    public static final short INCITS_TC_M1_BIOMETRICS_JPEG_2000 = (short)0xFFFF8004;
    public static final short INCITS_TC_M1_BIOMETRICS_PNG = (short)0xFFFF8007;

    static {
        // Registration has to precede the native call inside nativeTypeOf, and class
        // initialization guarantees that it does.
        Native.register(CBEFFCompressionAlgorithmIdentifiers.class, NBiometrics.NATIVE_LIBRARY);
        NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeRef) {
				return CbeffCompressionAlgorithmIdentifiersTypeOf(typeRef);
			}
		}, CBEFFCompressionAlgorithmIdentifiers.class);
    }
}
