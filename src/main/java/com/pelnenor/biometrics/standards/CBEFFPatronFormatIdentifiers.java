/*
 * Groups format codes by the organization named in each prefix and stores them as short constants.
 * It also exposes their native type, binding the native function and registering the class with
 * NTypeMap.add when the class initializes. nativeTypeOf reads that type, checks the status and
 * wraps the handle as an NType.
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

public final class CBEFFPatronFormatIdentifiers {

	private static native int CbeffPatronFormatIdentifiersTypeOf(HNObjectByReference patronFormatIdentifiers);

	public static NType nativeTypeOf() {
		HNObjectByReference patronFormatIdentifiers = new HNObjectByReference();
		NResult.check(CbeffPatronFormatIdentifiersTypeOf(patronFormatIdentifiers));

		HNObject hValue = patronFormatIdentifiers.getValue();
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
     * This group skips 0x0009, so its codes run from 0x0001 to 0x0008 and then 0x000A to 0x000B.
     */
    public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_SIMPLE_BIT_ORIENTED = 0x0001;
    public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_SIMPLE_BYTE_ORIENTED = 0x0002;
    public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_PRESENCE_BYTE_ORIENTED = 0x0003;
    public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_BIT_ORIENTED = 0x0004;
    public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_TLV_ENCODED = 0x0005;
    public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_COMPLEX = 0x0006;
    public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_XML = 0x0007;
    public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_BIOAPI = 0x0008;
    public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_COMPLEX_WITH_ADD_ELEM = 0x000A;
    public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_XML_WITH_ADD_ELEM = 0x000B;

    /**
     * These codes reuse the same numbers as the group above. For example, 0x0001 is both
     * ISO_IEC_JTC_1_SC_37_BIOMETRICS_SIMPLE_BIT_ORIENTED and INCITS_TC_M1_BIOMETRICS_A. A value
     * alone therefore cannot say which group it belongs to, and the group must be known from
     * elsewhere before comparing.
     */
    public static final short INCITS_TC_M1_BIOMETRICS_A = 0x0001;
    public static final short INCITS_TC_M1_BIOMETRICS_B = 0x0002;
    public static final short INCITS_TC_M1_BIOMETRICS_C = 0x0003;
    public static final short INCITS_TC_M1_BIOMETRICS_D = 0x0004;

    /**
     * This group also starts at 0x0001, so a bare 0x0001 matches three constants in this class.
     */
    public static final short NIST_D = 0x0001;
    public static final short NIST_E = 0x0002;

    static {
        // Binds the native method before anything can call it, and then registers this class so
        // NTypeMap can resolve its native type.
        Native.register(CBEFFPatronFormatIdentifiers.class, NBiometrics.NATIVE_LIBRARY);
        NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeRef) {
				return CbeffPatronFormatIdentifiersTypeOf(typeRef);
			}
		}, CBEFFPatronFormatIdentifiers.class);
    }
}
