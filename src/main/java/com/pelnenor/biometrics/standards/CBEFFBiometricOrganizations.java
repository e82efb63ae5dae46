/*
 * Publishes a set of 16-bit organization codes as plain short constants and gives Java access to
 * the matching native type descriptor. The static initializer runs when the class is first used.
 * It binds the native method to NBiometrics.NATIVE_LIBRARY through JNA and registers a type-of
 * callback for this class in NTypeMap. nativeTypeOf and that callback both rely on the same native
 * function: the public method wraps its result as an NType, while the callback hands the raw
 * status to NTypeMap. Because no native call can happen before class initialization finishes, the
 * binding is always in place before it is needed.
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

public final class CBEFFBiometricOrganizations {

	/**
	 * The native function fills the by-reference argument with a type handle and returns a status
	 * code. JNA direct mapping links this declaration during the static block, so it has no Java
	 * body.
	 */
	private static native int CbeffBiometricOrganizationsTypeOf(HNObjectByReference biometricOrganizations);

	/**
	 * Asks the native side for the type handle, passes the status to NResult.check before reading
	 * the handle, and then wraps the handle as an NType. Clearing hValue after a successful wrap
	 * means the returned NType is the only holder of the handle.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference biometricOrganizations = new HNObjectByReference();
		NResult.check(CbeffBiometricOrganizationsTypeOf(biometricOrganizations));

		HNObject hValue = biometricOrganizations.getValue();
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
     * Java shorts are signed, so codes above 32767 become negative: (short)65535 is -1 and
     * (short)65520 is -16. Comparing these with an unsigned value read elsewhere needs masking,
     * e.g. (NOT_FOR_USE & 0xFFFF) == 65535.
     */
    public static final short NOT_FOR_USE = (short)65535;
    public static final short TESTING_1 = (short)65520;

    /**
     * The low range runs from 1 to 88 but is not contiguous (there are no constants for 30 or 81),
     * so a number inside the range is not guaranteed to match a constant.
     */
    public static final short SAFLINK = (short)1;
    public static final short BIOSCRYPT = (short)2;
    public static final short IDENTIX = (short)3;
    public static final short INFINEON_TECHNOLOGIES = (short)4;
    public static final short IRIDIAN_TECHNOLOGIES = (short)5;
    public static final short VERIDICOM = (short)6;
    public static final short CYBER_SIGN = (short)7;
    public static final short ECRYP = (short)8;
    public static final short FINGERPRINT_CARDS = (short)9;
    public static final short VALDATOR = (short)10;
    public static final short PRECISE_BIOMETRICS = (short)11;
    public static final short IDENTIX_2 = (short)12;
    public static final short DERMALOG_IDENTIFICATION_SYSTEMS = (short)13;
    public static final short LOGICO_SMARTCARD_SOLUTIONS = (short)14;
    public static final short NIST = (short)15;
    public static final short A_4_VISION = (short)16;
    public static final short NEC_SOLUTIONS_AMERICA = (short)17;
    public static final short UPEK = (short)18;
    public static final short ULTRA_SCAN = (short)19;
    public static final short AURORA_WIRELESS_TECHNOLOGIES = (short)20;
    public static final short THALES_IDENITFICATION = (short)21;
    public static final short INTERNATIONAL_BIOMETRIC_GROUP = (short)22;
    public static final short COGENT_SYSTEMS = (short)23;
    public static final short CROSS_MATCH_TECHNOLOGIES = (short)24;
    public static final short RECOGNITION_SYSTEMS = (short)25;
    public static final short GERMAN_INSTITUTE_FOR_STANDARDIZATION = (short)26;
    public static final short INCITS_TC_M1_BIOMETRICS = (short)27;
    public static final short NITGEN = (short)28;
    public static final short SAGEM_MORPHO = (short)29;
    public static final short BIOLINK_TECHNOLOGIES_INTERNATIONAL = (short)31;
    public static final short ACTIVCARD = (short)32;
    public static final short HUMANSCAN = (short)33;
    public static final short ACSYS_BIOMETRICS = (short)34;
    public static final short SILEX_TECHNOLOGY = (short)35;
    public static final short BIO_WISE = (short)36;
    public static final short LUMIDIGM = (short)37;
    public static final short GUARDWARE_SYSTEMS = (short)38;
    public static final short INVESTORSHELPERS = (short)39;
    public static final short VALIDITY = (short)40;
    public static final short VIISAGE = (short)41;
    public static final short LG_ELECTRONICS_USA = (short)42;
    public static final short RALSANO_ENGINEERING = (short)43;
    public static final short JANUS_ASSOCIATES = (short)44;
    public static final short OMNIPERCEPTION = (short)45;
    public static final short MOTOROLA = (short)46;
    public static final short CRYPTO_METRICS = (short)47;
    public static final short BIOKEY_INTERNATIONAL = (short)48;
    public static final short NEUROTECHNOLOGIJA = (short)49;
    public static final short ANTHEUS_TECHNOLOGY = (short)50;
    public static final short DIGITALPERSONA = (short)51;
    public static final short XTEC = (short)52;
    public static final short INNOVATRICS = (short)53;
    public static final short EAST_SHORE_TECHNOLOGIES = (short)54;
    public static final short HITACHI = (short)55;
    public static final short _123ID = (short)56;
    public static final short BIOKEY_INTERNATIONAL_2 = (short)57;
    public static final short GRIAULE_TECNOLOGIA = (short)58;
    public static final short AWARE = (short)59;
    public static final short SONDA_TECHNOLOGIES = (short)60;
    public static final short SECURE_DESIGN = (short)61;
    public static final short VERIDT = (short)62;
    public static final short ID3_SEMICONDUCTORS = (short)63;
    public static final short GREEN_BIT_AMERICAS = (short)64;
    public static final short ATMEL = (short)65;
    public static final short AUTHEN_TEC = (short)66;
    public static final short IMAGE_WARE_SYSTEMS = (short)67;
    public static final short SUPREMA = (short)68;
    public static final short BIOVISION = (short)69;
    public static final short FUJITSU = (short)70;
    public static final short AOPTIX = (short)71;
    public static final short DIGENT = (short)72;
    public static final short WARWICK_WARP = (short)73;
    public static final short EASTERN_GOLDEN_FINGER_TECHNOLOGY_BEIJING = (short)74;
    public static final short FEDERAL_OFFICE_FOR_INFORMATION_SECURITY = (short)75;
    public static final short BIOLOGICA_SISTEMAS = (short)76;
    public static final short FUTRONIC_TECHNOLOGY = (short)77;
    public static final short IRITECH = (short)78;
    public static final short KP_VTI = (short)79;
    public static final short JFINGER = (short)80;
    public static final short OASIS = (short)82;
    public static final short HUTCABB_CONSULTING = (short)83;
    public static final short BIOMETRICS_IDENTITY_MANAGEMENT_AGENCY = (short)84;
    public static final short PRECISION_INFOMATIC = (short)85;
    public static final short CHINA_NATIONAL_INFORMATION_TECHNOLOGY_STANDARDIZATION_TECHNICAL_COMMITTEE = (short)86;
    public static final short DELTA_ID = (short)87;
    public static final short BEIJING_TECHSHINO_TECHNOLOGY = (short)88;

    /**
     * These values are above 255, so they need both bytes of the short and cannot be packed into a
     * single byte without loss.
     */
    public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS = (short)257;
    public static final short ISO_IEC_JTC_1_SC_27_IT_SECURITY_TECHNIQUES = (short)258;

    public static final short VENDOR_UNKNOWN = (short)259;
    /**
     * As with the constants at the top, the cast wraps: (short)65278 is -258 and (short)65534 is
     * -2.
     */
    public static final short PRIVATE = (short)65278;
    public static final short TESTING_2 = (short)65534;

    static {
        // Binds every native method declared in this class to the biometrics library. This must
        // happen before CbeffBiometricOrganizationsTypeOf is called, and placing it in the static
        // initializer guarantees that ordering.
        Native.register(CBEFFBiometricOrganizations.class, NBiometrics.NATIVE_LIBRARY);
        // Uses NTypeMap.add rather than addEnum because this class holds constants, not enum
        // values. The anonymous callback lets NTypeMap look up the native type lazily without
        // going through nativeTypeOf.
        NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeRef) {
				// Returns the raw status without checking it, leaving error handling to NTypeMap.
				return CbeffBiometricOrganizationsTypeOf(typeRef);
			}
		}, CBEFFBiometricOrganizations.class);
    }
}
