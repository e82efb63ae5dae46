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
 * Specifies CBEFF quality algorithm identifiers.
 */
public final class CBEFFQualityAlgorithmIdentifiers {

	static {
		// Registers the native methods before NTypeMap can call the type getter.
		Native.register(CBEFFQualityAlgorithmIdentifiers.class, NBiometrics.NATIVE_LIBRARY);

		// Maps this class to its native type through the getter declared below.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference refCbeffQualityAlgorithmType) {
				return CbeffQualityAlgorithmIdentifiersTypeOf(refCbeffQualityAlgorithmType);
			}
		}, CBEFFQualityAlgorithmIdentifiers.class);
	}
	/**
	 * Quality algorithm identifier for an unknown vendor and unknown product.
	 */
	public static final short VENDOR_UNKNOWN_PRODUCT_UNKNOWN = (short)0x0001;
	
	/**
	 * Neurotechnology FRQ quality algorithm identifier.
	 */
	public static final short NEUROTECHNOLOGY_FRQ = (short)0x0100;
	
	/**
	 * Intech QM quality algorithm identifier.
	 */
	public static final short INTECH_QM = (short)0x001A;
	
	/**
	 * NIST NFIQ quality algorithm identifier.
	 */
	public static final short NIST_NFIQ = (short)0x377D;

	private static native int CbeffQualityAlgorithmIdentifiersTypeOf(HNObjectByReference refCbeffQualityAlgorithmIdentifiersType);

	public static NType nativeTypeOf() {
		HNObjectByReference refTypeType = new HNObjectByReference();
		NResult.check(CbeffQualityAlgorithmIdentifiersTypeOf(refTypeType));

		HNObject handle = refTypeType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// Ownership of the handle passes to the returned object
			handle = null;
			return type;
		} finally {
			// handle was cleared on success, so a reference is released here only when fromHandle
			// threw.
			NObject.unref(handle);
		}
	}
}
