/*
 * Static helpers that convert biometric angles and quality values through native functions,
 * together with the constants for the quality range and its special markers. The static block
 * binds the native functions and registers this class with NTypeMap, along with the biometric enum
 * and structure types listed there. Both string conversions wrap an optional format in a native
 * string, call the native formatter, convert the result, and free both native strings in nested
 * finally blocks.
 */
package com.pelnenor.biometrics;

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

public class NBiometricTypes {

	public static final byte PHRASE_ID_UNKNOWN = 0;

	/**
	 * The markers -1 (failed) and -2 (unknown) lie outside the 0 to 100 score range, so neither
	 * can be mistaken for a real score.
	 */
	public static final byte QUALITY_FAILED = (byte) -1;

	public static final byte QUALITY_MAX = (byte) 100;

	public static final byte QUALITY_MIN = (byte) 0;

	public static final byte QUALITY_UNKNOWN = (byte) -2;

	static {
		Native.register(NBiometricTypes.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pType) {
				return NBiometricTypesTypeOf(pType);
			}
		}, NBiometricTypes.class, NBiometricType.class, NBiometricSubtype.class, NBiometricStatus.class,
				NFImpressionType.class, NFPosition.class, NEPosition.class, NFPatternClass.class, NFMinutiaFormat.class,
				NFMinutiaType.class, NFRidgeCountsType.class, NGender.class, NLProperty.class, NLExpression.class,
				NLivenessMode.class, NLivenessAction.class, NFMinutia.class, NFMinutiaNeighbor.class, NFCore.class,
				NFDelta.class, NFDoubleCore.class, NLFeaturePoint.class, NEImageType.class, NFIQQuality.class,
				NTemplateSize.class);
	}

	private NBiometricTypes() {
		// private constructor
	}

	private static native int NBiometricAngleFromDegrees(float degrees);

	private static native int NBiometricAngleFromRadians(double radians);

	private static native float NBiometricAngleToDegrees(int angle);

	private static native double NBiometricAngleToRadians(int angle);

	private static native int NBiometricAngleToStringN(int angle, HNString hValueStr, HNStringByReference pResult);

	private static native boolean NBiometricQualityIsValid(byte quality);

	private static native int NBiometricQualityToStringN(byte quality, HNString hValueStr, HNStringByReference pResult);

	private static native int NBiometricTypesTypeOf(HNObjectByReference pType);

	public static int angleFromDegrees(float degrees) {
		return NBiometricAngleFromDegrees(degrees);
	}

	public static int angleFromRadians(double radians) {
		return NBiometricAngleFromRadians(radians);
	}

	/**
	 * Masking with 0xFF reads the byte as unsigned, so (byte) 0x80 becomes 128 and (byte) -1
	 * becomes 255, not a negative angle.
	 */
	public static float angleToDegrees(byte angle) {
		return angleToDegrees(angle & 0xFF);
	}

	public static float angleToDegrees(int angle) {
		return NBiometricAngleToDegrees(angle);
	}

	/**
	 * Uses the same unsigned widening as angleToDegrees(byte).
	 */
	public static double angleToRadians(byte angle) {
		return angleToRadians(angle & 0xFF);
	}

	public static double angleToRadians(int angle) {
		return NBiometricAngleToRadians(angle);
	}

	public static String angleToString(byte angle) {
		return angleToString(angle, null);
	}

	/**
	 * Widens the byte as unsigned before formatting, so (byte) -1 is formatted as 255.
	 */
	public static String angleToString(byte angle, String format) {
		return angleToString(angle & 0xFF, format);
	}

	public static String angleToString(int angle) {
		return angleToString(angle, null);
	}

	/**
	 * format may be null, which the one-argument overloads pass. The result string is freed in the
	 * inner finally, and the format wrapper is disposed in the outer one, even if the native call
	 * fails.
	 */
	public static String angleToString(int angle, String format) {
		NStringWrapper nFormat = new NStringWrapper(format);
		try {
			HNStringByReference pResult = new HNStringByReference();
			NResult.check(NBiometricAngleToStringN(angle, nFormat.getHandle(), pResult));
			HNString value = pResult.getValue();
			try {
				return NTypes.toString(value);
			} finally {
				NTypes.free(value);
			}
		} finally {
			nFormat.dispose();
		}
	}

	/**
	 * The byte is passed signed, without masking, so the markers -1 and -2 reach the native check
	 * as negative values.
	 */
	public static boolean isQualityValid(byte quality) {
		return NBiometricQualityIsValid(quality);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference pResult = new HNObjectByReference();
		NResult.check(NBiometricTypesTypeOf(pResult));
		HNObject value = pResult.getValue();
		try {
			NType type = NObject.fromHandle(value, true, true, NType.class);
			// ownership of the handle passed to the wrapper
			value = null;
			return type;
		} finally {
			NObject.unref(value);
		}
	}

	public static String qualityToString(byte quality) {
		return qualityToString(quality, null);
	}

	/**
	 * Unlike the angle overloads, quality is not masked, so the failed and unknown markers keep
	 * their negative values when formatted.
	 */
	public static String qualityToString(byte quality, String format) {
		NStringWrapper nFormat = new NStringWrapper(format);
		try {
			HNStringByReference pResult = new HNStringByReference();
			NResult.check(NBiometricQualityToStringN(quality, nFormat.getHandle(), pResult));
			HNString value = pResult.getValue();
			try {
				return NTypes.toString(value);
			} finally {
				NTypes.free(value);
			}
		} finally {
			nFormat.dispose();
		}
	}
}
