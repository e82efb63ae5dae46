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
 * Provides the set of the CBEFF BDB Format identifiers.
 */
public final class CBEFFBDBFormatIdentifiers {

	/**
	 * Identifiers at 0x8000 and above do not fit a signed short, so they are written as negatives.
	 * Read as an unsigned 16-bit value (add 65536, or mask with 0xFFFF), -32748 is 0x8014 and
	 * -32767 is 0x8001. Mask before comparing against unsigned data read from a record, or the
	 * comparison fails. Declaration order does not follow numeric order, so code must not rely on
	 * these fields being sorted. Values also repeat between groups:
	 * ISO_IEC_JTC_1_SC_37_BIOMETRICS_FINGER_MINUTIAE_RECORD_N,
	 * ID3_SEMICONDUCTORS_COMPACT_CARD_EXTENSION, the SC 27 certificate and the XML face record are
	 * all 1. A value alone therefore cannot act as a unique key, for example in a switch or map
	 * that mixes groups.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_GENERIC_FBI_EFTS_RECORD = -32748;
	/**
	 * BDB format for the ANSI/NIST-ITL 1-200X record collection for tenprint capture.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_NIST_ITL_1_200X_RECORD_COLLECTION_FOR_TENPRINT_CAPTURE = -32749;
	/**
	 * BDB format for the ANSI/NIST-ITL 1-2000 Type 15 record.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_NIST_ITL_1_2000_TYPE_15_RECORD = -32751;
	/**
	 * BDB format for the ANSI/NIST-ITL 1-2000 Type 14 record.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_NIST_ITL_1_2000_TYPE_14_RECORD = -32752;
	/**
	 * BDB format for the ANSI/NIST-ITL 1-2000 Type 16 record.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_NIST_ITL_1_2000_TYPE_16_RECORD = -32750;

	/**
	 * BDB format for the INCITS finger minutiae data format (N).
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_FINGER_MINUTIAE_N = 0x0201;
	/**
	 * BDB format for the INCITS finger minutiae data format (X).
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_FINGER_MINUTIAE_X = 0x0202;
	/**
	 * BDB format for the INCITS finger minutiae data format (U).
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_FINGER_MINUTIAE_U = 0x0203;
	/**
	 * BDB format for the INCITS finger pattern data format (N).
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_FINGER_PATTERN_N = 0x0301;
	/**
	 * BDB format for the INCITS iris image format in polar format.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_IRIS_POLAR = 0x0602;
	/**
	 * BDB format for the INCITS iris image format in rectilinear format.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_IRIS_RECTILINEAR = 0x0601;
	/**
	 * BDB format for the INCITS face image data block.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_FACE_IMAGE = 0x0501;
	/**
	 * BDB format for a JPEG 2000 encoded image.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_JPEG2000_IMAGE = -32764;
	/**
	 * BDB format for the INCITS finger image data format.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_FINGER_IMAGE = 0x0401;
	/**
	 * BDB format for a WSQ encoded image.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_WSQ_IMAGE = -32767;
	/**
	 * BDB format for the INCITS hand geometry data format (N).
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_HAND_GEOMETRY_N = 0x0801;
	/**
	 * BDB format for the INCITS hand geometry data format (X).
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_HAND_GEOMETRY_X = 0x0802;
	/**
	 * BDB format for the INCITS biometric fusion data format.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_BIOMETRIC_FUSION_DATA = 0x0901;
	/**
	 * BDB format for the INCITS signature/sign raw data normal (N) format.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_SIGNATURE_SIGN_RAW_DATA_N = 0x0701;
	/**
	 * BDB format for the INCITS signature/sign raw data extended (X) format.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_SIGNATURE_SIGN_RAW_DATA_X = 0x0702;
	/**
	 * BDB format for the INCITS signature/sign common feature data normal (N) format.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_SIGNATURE_SIGN_COMMON_FEATURE_DATA_N = 0x0703;
	/**
	 * BDB format for the INCITS signature/sign common feature data extended (X) format.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_SIGNATURE_SIGN_COMMON_FEATURE_DATA_X = 0x0704;
	/**
	 * BDB format for the INCITS signature/sign raw data and common feature data normal (N) format.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_SIGNATURE_SIGN_RAW_AND_COMMON_FEATURE_DATA_N = 0x0705;
	/**
	 * BDB format for the INCITS signature/sign raw data and common feature data extended (X) format.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_SIGNATURE_SIGN_RAW_AND_COMMON_FEATURE_DATA_X = 0x0706;
	/**
	 * BDB format for the ANSI/NIST-ITL 1-2000 Type 4 record.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_NIST_ITL_1_2000_TYPE_4_RECORD = -32755;
	/**
	 * BDB format for a TIFF image.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_TIFF_IMAGE = -32763;
	/**
	 * BDB format for a Portable Network Graphics (PNG) image.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_PNG_IMAGE = -32761;
	/**
	 * BDB format for a Graphics Interchange Format (GIF) Version 89a image.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_GIF89A_IMAGE = -32762;
	/**
	 * BDB format for a Windows Bitmap image.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_BMP_IMAGE = -32766;
	/**
	 * BDB format for a JPEG image.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_JPEG_IMAGE = -32765;
	/**
	 * BDB format for MPEG-1 Part 3 media.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_MPEG1_PART_3_MEDIA = -32758;
	/**
	 * BDB format for MPEG media.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_MPEG_MEDIA = -32759;
	/**
	 * BDB format for WAV audio.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_WAV_AUDIO = -32760;
	/**
	 * BDB format for AVI media.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_AVI_MEDIA = -32757;
	/**
	 * BDB format for VRML 3D object data.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_VRML_3D_OBJECT_DATA = -32756;
	/**
	 * BDB format for the Electronic Biometric Transmission Specification (EBTS).
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_EBTS = -32743;
	/**
	 * BDB format for NIEM.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_NIEM = -32747;
	/**
	 * BDB format for the ANSI/NIST-ITL 1-2007 Type 10 record.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_NIST_ITL1_2007_TYPE_10_RECORD = -32746;
	/**
	 * BDB format for the ANSI/NIST-ITL 1-2000 Type 13 record.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_NIST_ITL_1_2000_TYPE_13_RECORD = -32753;
	/**
	 * BDB format for the ANSI/NIST-ITL 1-2007 Type 14 record.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_NIST_ITL1_2007_TYPE_14_RECORD = -32745;
	/**
	 * BDB format for the ANSI/NIST-ITL 1-2007 Type 17 record.
	 */
	public static final short INCITS_TC_M1_BIOMETRICS_NIST_ITL1_2007_TYPE_17_RECORD = -32744;

	/**
	 * Basic BDB format for the ISO/IEC finger minutiae record (N).
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_FINGER_MINUTIAE_RECORD_N = 1;
	/**
	 * Basic BDB format for the ISO/IEC finger minutiae record (X).
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_FINGER_MINUTIAE_RECORD_X = 2;
	/**
	 * Basic BDB format for ISO/IEC finger minutiae data in a normal card (V).
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_FINGER_MINUTIAE_CARD_NORMAL_V = 3;
	/**
	 * Basic BDB format for ISO/IEC finger minutiae data in a normal card (N).
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_FINGER_MINUTIAE_CARD_NORMAL_N = 4;
	/**
	 * Basic BDB format for ISO/IEC finger minutiae data in a compact card (V).
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_FINGER_MINUTIAE_CARD_COMPACT_V = 5;
	/**
	 * Basic BDB format for ISO/IEC finger minutiae data in a compact card (N).
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_FINGER_MINUTIAE_CARD_COMPACT_N = 6;
	/**
	 * Basic BDB format for ISO/IEC finger image data.
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_FINGER_IMAGE = 7;
	/**
	 * Basic BDB format for ISO/IEC face image data.
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_FACE_IMAGE = 8;
	/**
	 * Basic BDB format for ISO/IEC iris image data in rectilinear format.
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_IRIS_IMAGE_RECTILINEAR = 9;
	/**
	 * Basic BDB format for ISO/IEC finger pattern spectral data (quantized co-sinusoidal triplet).
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_FINGER_PATTERN_SPECTRAL_QUANTIZED_CO_SINUSOIDAL_TRIPLET = 10;
	/**
	 * Basic BDB format for ISO/IEC iris image data in polar format.
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_IRIS_IMAGE_POLAR = 11;
	/**
	 * Basic BDB format for ISO/IEC finger pattern spectral data (discrete Fourier transform).
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_FINGER_PATTERN_SPECTRAL_DISCRETE_FOURIER_TRANSFORM = 12;
	/**
	 * Basic BDB format for ISO/IEC finger pattern spectral data (Gabor filter).
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_FINGER_PATTERN_SPECTRAL_GABOR_FILTER = 13;
	/**
	 * Basic BDB format for ISO/IEC signature/sign time series data in full format.
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_SIGNATURE_SIGN_TIME_SERIES_FULL = 14;
	/**
	 * Basic BDB format for ISO/IEC signature/sign time series data in compact format.
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_SIGNATURE_SIGN_TIME_SERIES_COMPACT = 15;
	/**
	 * Basic BDB format for ISO/IEC finger pattern skeletal data record.
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_FINGER_PATTERN_SKELETAL_DATA_RECORD = 17;
	/**
	 * Basic BDB format for ISO/IEC finger pattern skeletal data in a normal card.
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_FINGER_PATTERN_SKELETAL_DATA_CARD_NORMAL = 18;
	/**
	 * Basic BDB format for ISO/IEC finger pattern skeletal data in a compact card.
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_FINGER_PATTERN_SKELETAL_DATA_CARD_COMPACT = 19;
	/**
	 * Basic BDB format for ISO/IEC vascular image data.
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_VASCULAR_IMAGE_DATA = 20;
	/**
	 * Basic BDB format for ISO/IEC hand geometry silhouette data.
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_HAND_GEOMETRY_SILHOUETTE = 24;
	/**
	 * Basic BDB format for ISO/IEC finger minutiae data in a compact card (V, H).
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_FINGER_MINUTIAE_CARD_COMPACT_V_H = 25;
	/**
	 * Basic BDB format for ISO/IEC finger minutiae data in a compact card (R, H).
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_FINGER_MINUTIAE_CARD_COMPACT_R_H = 26;
	/**
	 * Basic BDB format for ISO/IEC finger minutiae data in a normal card (V, NH).
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_FINGER_MINUTIAE_CARD_NORMAL_V_NH = 27;
	/**
	 * Basic BDB format for ISO/IEC finger minutiae data in a normal card (R, NH).
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_FINGER_MINUTIAE_CARD_NORMAL_R_NH = 28;
	/**
	 * Basic BDB format for the ISO/IEC finger minutiae record format.
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_FINGER_MINUTIAE_RECORD_FORMAT = 29;
	/**
	 * Basic BDB format for ISO/IEC signature/sign time series data that has been compressed.
	 */
	public static final short ISO_IEC_JTC_1_SC_37_BIOMETRICS_SIGNATURE_SIGN_TIME_SERIES_COMPRESSION = 30;

	/**
	 * Basic BDB format for the Neurotechnology NTemplate.
	 */
	public static final short NEUROTECHNOLOGIJA_NTEMPLATE = 0;
	/**
	 * Basic BDB format for the Neurotechnology fingerprint record, version 1.
	 */
	public static final short NEUROTECHNOLOGIJA_NFRECORD_1 = 0x100;
	/**
	 * Basic BDB format for the Neurotechnology fingerprint record, version 2.
	 */
	public static final short NEUROTECHNOLOGIJA_NFRECORD_2 = 0x101;
	/**
	 * Basic BDB format for the Neurotechnology fingerprint record, version 3.
	 */
	public static final short NEUROTECHNOLOGIJA_NFRECORD_3 = 0x102;
	/**
	 * Basic BDB format for the Neurotechnology fingerprint template.
	 */
	public static final short NEUROTECHNOLOGIJA_NFTEMPLATE = 0x200;
	/**
	 * Basic BDB format for the Neurotechnology NL record, version 1.
	 */
	public static final short NEUROTECHNOLOGIJA_NLRECORD_1 = 0x300;
	/**
	 * Basic BDB format for the Neurotechnology NL record, version 2.
	 */
	public static final short NEUROTECHNOLOGIJA_NLRECORD_2 = 0x301;
	/**
	 * Basic BDB format for the Neurotechnology NL record, version 3.
	 */
	public static final short NEUROTECHNOLOGIJA_NLRECORD_3 = 0x302;
	/**
	 * Basic BDB format for the Neurotechnology NL template.
	 */
	public static final short NEUROTECHNOLOGIJA_NLTEMPLATE = 0x400;
	/**
	 * Basic BDB format for the Neurotechnology NE record, version 1.
	 */
	public static final short NEUROTECHNOLOGIJA_NERECORD_1 = 0x500;
	/**
	 * Basic BDB format for the Neurotechnology NE template.
	 */
	public static final short NEUROTECHNOLOGIJA_NETEMPLATE = 0x600;
	/**
	 * Basic BDB format for the Neurotechnology NS record, version 1.
	 */
	public static final short NEUROTECHNOLOGIJA_NSRECORD_1 = 0x700;
	/**
	 * Basic BDB format for the Neurotechnology NS template.
	 */
	public static final short NEUROTECHNOLOGIJA_NSTEMPLATE = 0x800;
	/**
	 * BDB format for the compact card extension.
	 */
	public static final short ID3_SEMICONDUCTORS_COMPACT_CARD_EXTENSION = 1;
	/**
	 * BDB format for ISO 19794-2 data of the BioUniStation.
	 */
	public static final short BIOLOGICA_SISTEMAS_ISO_19794_2_BIOUNISTATION = 2;
	/**
	 * BDB format for ISO 19794-4 data of the BioUniStation.
	 */
	public static final short BIOLOGICA_SISTEMAS_ISO_19794_4_BIOUNISTATION = 4;
	/**
	 * BDB format for ISO 19794-5 data of the BioUniStation.
	 */
	public static final short BIOLOGICA_SISTEMAS_ISO_19794_5_BIOUNISTATION = 5;
	/**
	 * BDB format for a biometric reference template certificate.
	 */
	public static final short ISO_IEC_JTC_1_SC_27_IT_SECURITY_TECHNIQUES_BIOMETRIC_REFERENCE_TEMPLATE_CERTIFICATE = 1;
	/**
	 * BDB format for the biometrics XML face record, version 1.0.
	 */
	public static final short FEDERAL_OFFICE_FOR_INFORMATION_SECURITY_TR_BIOMETRICS_XML_FACE_1_0 = 1;
	/**
	 * BDB format for the biometrics XML finger record, version 1.0.
	 */
	public static final short FEDERAL_OFFICE_FOR_INFORMATION_SECURITY_TR_BIOMETRICS_XML_FINGER_1_0 = 2;

	static {
		// All fields above are compile-time constants and get inlined, so using them never runs
		// this block. The library is bound only when nativeTypeOf is first called, and binding
		// must come before that first native call.
		Native.register(CBEFFBDBFormatIdentifiers.class, NBiometrics.NATIVE_LIBRARY);
		// Registers the native type lookup for this class only. Unlike BDIFTypes, no other classes
		// share this callback.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference ptr) {
				// Passes the raw native result code back unchanged; the caller is expected to
				// check it.
				return CbeffBdbFormatIdentifiersTypeOf(ptr);
			}
		}, CBEFFBDBFormatIdentifiers.class);
	}

	/**
	 * Gets the native type of this class.
	 *
	 * @return {@link NType} of this class.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference ptr = new HNObjectByReference();
		// A failing result code throws here before any handle is read, so nothing needs releasing
		// on that path.
		NResult.check(CbeffBdbFormatIdentifiersTypeOf(ptr));
		HNObject handle = ptr.getValue();
		try {
			// If fromHandle throws, handle is still non-null and the finally block releases it.
			// Once the NType has been built, ownership of the handle moves to it.
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// the returned object now owns the handle
			handle = null;
			return type;
		} finally {
			// Runs on both paths, but only the failure path reaches it with a live handle, so the
			// returned NType keeps its reference.
			NObject.unref(handle);
		}
	}

	// ===========================================================
	// Native methods
	// ===========================================================
	private static native int CbeffBdbFormatIdentifiersTypeOf(HNObjectByReference handle);
}
