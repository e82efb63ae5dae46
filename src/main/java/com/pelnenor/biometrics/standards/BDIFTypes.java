package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

/**
 * Static-only helpers over the native biometrics library. Each public method forwards to a private
 * native function bound in the static block.
 */
public final class BDIFTypes {

	/**
	 * Each flag is a separate bit, so flags can be OR-ed together. For example,
	 * FLAG_NON_STRICT_READ | FLAG_ALLOW_QUALITY is 0x5.
	 */
	public static final int FLAG_NON_STRICT_READ = 0x00000001;
	public static final int FLAG_DO_NOT_CHECK_CBEFF_PRODUCT_ID = 0x00000002;
	public static final int FLAG_ALLOW_QUALITY = 0x00000004;
	public static final int FLAG_ALLOW_OUT_OF_BOUNDS_FEATURES = 0x00000008;
	public static final int IRIS_DEVICE_UNIQUE_IDENTIFIER_LENGTH = 16;
	/**
	 * These two reserved quality codes sit at the top of the unsigned byte range. Passed as a Java
	 * byte to qualityToString, they are -2 and -1.
	 */
	public static final int QUALITY_NOT_REPORTED = 254;
	public static final int QUALITY_COMPUTATION_FAILED = 255;

	static {
		// Binding must happen before any native method is called. Reading the int constants does
		// not trigger it, because compile-time constants are inlined, so the library is bound on
		// the first method call. One TypeOf callback is registered for this class and every listed
		// class, so they all share this native type lookup.
		Native.register(BDIFTypes.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference ptr) {
				return BdifTypesTypeOf(ptr);
			}
		}, BDIFTypes.class, BDIFStandard.class, BDIFScaleUnits.class, BDIFFPPosition.class,
				BDIFFPImpressionType.class, BDIFFPatternClass.class, BDIFFPMinutiaType.class,
				BDIFGender.class, BDIFEyeColor.class, BDIFHairColor.class, BDIFFaceProperty.class,
				BDIFFaceExpression.class, BDIFFaceFeaturePointType.class, BDIFImageSourceType.class,
				BDIFEyePosition.class, BDIFIrisOrientation.class, BDIFIrisScanType.class,
				BDIFFPMinutiaNeighbor.class, BDIFFaceFeaturePoint.class,
				BDIFCertificationBlock.class, BDIFCertificationSchemeID.class,
				BDIFFaceExpressionBitMask.class, BDIFFacePostAcquisitionProcessing.class,
				BDIFFaceSpatialSamplingRateLevel.class, BDIFFaceTemporalSemantics.class,
				BDIFFPAnnotation.class, BDIFFPAnnotationCode.class,
				BDIFFPCaptureDeviceTechnology.class, BDIFFPExtendedData.class,
				BDIFFPExtendedDataTypeID.class, BDIFFPMinutiaRidgeEndingType.class,
				BDIFFPSegmentationStatus.class);
	}

	/**
	 * Convert angle in degrees to angle value according to specified standard.
	 *
	 * @param degrees angle in degrees.
	 * @param standard specified standard.
	 * @return angle value according to specified standard.
	 */
	public static int angleFromDegrees(float degrees, BDIFStandard standard) {
		// Checked here so a null standard fails with a named exception before the native call is
		// reached.
		if (standard == null) {
			throw new NullPointerException("standard");
		}
		return BdifAngleFromDegrees(degrees, standard.getValue());
	}

	/**
	 * Convert angle in radians to angle value according to specified standard.
	 *
	 * @param radians angle in radians.
	 * @param standard specified standard.
	 * @return angle value according to specified standard.
	 */
	public static int angleFromRadians(double radians, BDIFStandard standard) {
		if (standard == null) {
			throw new NullPointerException("standard");
		}
		return BdifAngleFromRadians(radians, standard.getValue());
	}

	/**
	 * Convert angle value to an angle in degrees according to specified standard.
	 *
	 * @param angle angle value.
	 * @param standard specified standard.
	 * @return angle in degrees according to specified standard.
	 */
	public static float angleToDegrees(byte angle, BDIFStandard standard) {
		// Masking reads the byte as unsigned 0..255. For example, (byte) 0xB4 is -76 but arrives
		// as 180.
		return angleToDegrees(angle & 0xff, standard);
	}

	/**
	 * Convert angle value to an angle in degrees according to specified standard.
	 *
	 * @param angle angle value.
	 * @param standard specified standard.
	 * @return angle in degrees according to specified standard.
	 */
	public static float angleToDegrees(int angle, BDIFStandard standard) {
		if (standard == null) {
			throw new NullPointerException("standard");
		}
		return BdifAngleToDegrees(angle, standard.getValue());
	}

	/**
	 * Converts angle value to an angle in radians according to specified standard.
	 *
	 * @param angle angle value.
	 * @param standard specified standard.
	 * @return angle in radians according to specified standard.
	 */
	public static double angleToRadians(byte angle, BDIFStandard standard) {
		// Same unsigned widening as for degrees: (byte) -1 arrives as 255.
		return angleToRadians(angle & 0xff, standard);
	}

	/**
	 * Converts angle value to an angle in radians according to specified standard.
	 *
	 * @param angle angle value.
	 * @param standard specified standard.
	 * @return angle in radians according to specified standard.
	 */
	public static double angleToRadians(int angle, BDIFStandard standard) {
		if (standard == null) {
			throw new NullPointerException("standard");
		}
		return BdifAngleToRadians(angle, standard.getValue());
	}

	/**
	 * Returns a string representation of given angle value.
	 *
	 * @param value angle value.
	 * @return string representation of given angle value.
	 */
	public static String angleToString(byte value) {
		return angleToString(value, null);
	}

	/**
	 * Returns a string representation of given angle value.
	 *
	 * @param value angle value.
	 * @param format format specifier.
	 * @return string representation of given angle value.
	 */
	public static String angleToString(byte value, String format) {
		return angleToString(value & 0xff, format);
	}

	/**
	 * Returns a string representation of given angle value.
	 *
	 * @param value angle value.
	 * @return string representation of given angle value.
	 */
	public static String angleToString(int value) {
		return angleToString(value, null);
	}

	/**
	 * Returns a string representation of given angle value.
	 *
	 * @param value angle value.
	 * @param format format specifier.
	 * @return string representation of given angle value.
	 */
	public static String angleToString(int value, String format) {
		// The native format string is disposed in the outer finally, even when the native call or
		// the conversion throws.
		NStringWrapper nFormat = new NStringWrapper(format);
		try {
			HNStringByReference ppValue = new HNStringByReference();
			// check throws on a failing result code, so ppValue is read only after success.
			NResult.check(BdifAngleToStringN(value, nFormat.getHandle(), ppValue));
			HNString phString = ppValue.getValue();
			try {
				return NTypes.toString(phString);
			} finally {
				// The caller owns the returned native string and frees it once it has been
				// converted, even if the conversion throws.
				NTypes.free(phString);
			}
		} finally {
			nFormat.dispose();
		}
	}

	/**
	 * Gets format owner of the specified format.
	 *
	 * @param format format of which owner to retrieve
	 * @return format owner of the specified format.
	 */
	public static short getFormatOwner(int format) {
		return BdifGetFormatOwner(format);
	}

	/**
	 * Gets format type of the specified format.
	 *
	 * @param format format of which type to retrieve.
	 * @return format type of the specified format.
	 */
	public static short getFormatType(int format) {
		return BdifGetFormatType(format);
	}

	/**
	 * Determines whether given certification flag valid.
	 *
	 * @param value certification flag to check if valid.
	 * @return <code>true</code> if certification flag is valid; <code>false</code> otherwise.
	 */
	public static boolean isCertificationFlagValid(byte value) {
		return BdifCertificationFlagIsValid(value);
	}

	/**
	 * Creates a format from format owner and format type.
	 *
	 * @param owner format owner.
	 * @param type format type.
	 * @return integer which represents format owner and format type.
	 */
	public static int makeFormat(short owner, short type) {
		return BdifMakeFormat(owner, type);
	}

	/**
	 * Gets the native type of this class.
	 *
	 * @return {@link NType} of this class.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference ptr = new HNObjectByReference();
		NResult.check(BdifTypesTypeOf(ptr));
		HNObject handle = ptr.getValue();
		try {
			// If fromHandle throws, handle is still set and the finally block releases it. After
			// success, ownership passes to the NType.
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// the returned object now owns the handle
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Returns a string representation of given quality value.
	 *
	 * @param value quality value.
	 * @return string representation of given quality value.
	 */
	public static String qualityToString(byte value) {
		return qualityToString(value, null);
	}

	/**
	 * Returns a string representation of given quality value.
	 *
	 * @param value quality value.
	 * @param format format specifier.
	 * @return string representation of given quality value.
	 */
	public static String qualityToString(byte value, String format) {
		NStringWrapper nFormat = new NStringWrapper(format);
		try {
			HNStringByReference ppValue = new HNStringByReference();
			// Unlike the angle overloads, the byte is passed through without widening, so
			// QUALITY_COMPUTATION_FAILED must be given as (byte) 255, which is -1.
			NResult.check(BdifQualityToStringN(value, nFormat.getHandle(), ppValue));
			HNString phString = ppValue.getValue();
			try {
				return NTypes.toString(phString);
			} finally {
				NTypes.free(phString);
			}
		} finally {
			nFormat.dispose();
		}
	}

	/**
	 * Private so the class cannot be instantiated.
	 */
	private BDIFTypes() {
	}

	// ===========================================================
	// Native methods
	// ===========================================================
	private static native int BdifAngleFromDegrees(float degrees, int standard);

	private static native int BdifAngleFromRadians(double radians, int standard);

	private static native float BdifAngleToDegrees(int value, int standard);

	private static native double BdifAngleToRadians(int value, int standard);

	/**
	 * Returns a result code. The string handle comes back through str, and the caller must free
	 * it.
	 */
	private static native int BdifAngleToStringN(int value, HNString format, HNStringByReference str);

	private static native boolean BdifCertificationFlagIsValid(byte flag);

	private static native short BdifGetFormatOwner(int format);

	private static native short BdifGetFormatType(int format);

	private static native int BdifMakeFormat(short owner, short type);

	private static native int BdifQualityToStringN(byte value, HNString format, HNStringByReference str);

	/**
	 * Returns a result code. The type handle is written into the reference argument only for the
	 * caller to take ownership of.
	 */
	private static native int BdifTypesTypeOf(HNObjectByReference handle);
}
