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
 * Specifies CBEFF security block format identifiers.
 */
public final class CBEFFSBFormatIdentifiers {

	static {
		// Binds CbeffSBFormatIdentifiersTypeOf to the biometrics library. Without this
		// registration the first native call cannot link.
		Native.register(CBEFFSBFormatIdentifiers.class, NBiometrics.NATIVE_LIBRARY);

		// Registers the class with NTypeMap, which uses this callback to obtain the native type
		// for the class.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference refSbFormatType) {
				return CbeffSBFormatIdentifiersTypeOf(refSbFormatType);
			}
		}, CBEFFSBFormatIdentifiers.class);
	}

	/** Format identifier for a format defined in ISO/IEC JTC 1/SC 37 Biometrics standards. The specified security
	 * options for the record are encoded in Distinguished Encoding Rules (DER). */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_GENERAL_PURPOSE_DER = 0x0001;

	/** Format identifier for a format defined in ISO/IEC JTC 1/SC 37 Biometrics standards. The specified security
	 * options for the record are encoded in Packed Encoding Rules (PER). */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_GENERAL_PURPOSE_PER = 0x0002;

	/** Format identifier for a format defined in ISO/IEC JTC 1/SC 37 Biometrics standards. The specified security
	 * options for the record are encoded in XML Encoding Rules (XER). */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_GENERAL_PURPOSE_XER = 0x0003;

	/** Format identifier for a format defined in ISO/IEC JTC 1/SC 37 Biometrics standards. The specified security
	 * options for the record are encoded in Distinguished Encoding Rules (DER). The special-OIDs flag is used. */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_GENERAL_PURPOSE_DER_SO = 0x0004;

	/** Format identifier for a format defined in ISO/IEC JTC 1/SC 37 Biometrics standards. The specified security
	 * options for the record are encoded in Packed Encoding Rules (PER). The special-OIDs flag is used. */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_GENERAL_PURPOSE_PER_SO = 0x0005;

	/** Format identifier for a format defined in ISO/IEC JTC 1/SC 37 Biometrics standards. The specified security
	 * options for the record are encoded in XML Encoding Rules (XER). The special-OIDs flag is used. */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_GENERAL_PURPOSE_XER_SO = 0x0006;

	/**
	 * Returns a native result code and writes the type handle into the reference argument.
	 */
	private static native int CbeffSBFormatIdentifiersTypeOf(HNObjectByReference refCbeffSBFormatIdentifiersType);

	/**
	 * Returns the native type of this class.
	 * @return the native type of this class
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference refSbFormatType = new HNObjectByReference();
		// The result code is checked before the handle is read from refSbFormatType.
		NResult.check(CbeffSBFormatIdentifiersTypeOf(refSbFormatType));

		HNObject handle = refSbFormatType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// Ownership of the handle passes to the returned object
			handle = null;
			return type;
		} finally {
			// Runs on both paths. handle was cleared after a successful wrap, so only a reference
			// left unowned by a failed fromHandle is released.
			NObject.unref(handle);
		}
	}
}
