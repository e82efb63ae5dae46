package com.pelnenor.smartcards.biometry;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;

/**
 * Contains auxiliary method for working with various elements of smart cards specification.
 */
public final class NSmartCardsBiometry {

	static {
		Native.register(NSmartCardsBiometry.class, NMedia.NATIVE_LIBRARY);
		// One type callback serves this class and three of its enums. All of them resolve their
		// native type through NSmartCardsBiometryTypeOf.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference phType) {
				return NSmartCardsBiometry.NSmartCardsBiometryTypeOf(phType);
			}
		}, NSmartCardsBiometry.class, SCardBiometricType.class, SCardBiometricSubtype.class, SCardChallengeQualifier.class);
	}

	/**
	 * Private constructor.
	 */
	private NSmartCardsBiometry() {
	}

	/**
	 * Checks if authentication indicator and biometric FMR grade indicator are valid.
	 *
	 * @param value Authentication indicator and biometric FMR grade indicator.
	 * @return <code>true</code> if <code>value</code> is valid, <code>false</code> otherwise.
	 */
	public static boolean authenticationTypeAndFmrGradeByteIsValid(byte value) {
		// The byte goes to native code unchanged, so any of its 256 values may be passed.
		return NSmartCardBiometryAuthenticationTypeAndFmrGradeByteIsValid(value);
	}

	private static native boolean NSmartCardBiometryAuthenticationTypeAndFmrGradeByteIsValid(byte bValue);

	/**
	 * Checks if authentication type is valid.
	 *
	 * @param type Authentication type.
	 * @return <code>true</code> if <code>type</code> is valid, <code>false</code> otherwise.
	 */
	public static boolean authenticationTypeIsValid(SCardAuthenticationType type) {
		// A null type throws NullPointerException here, before any native call.
		return NSmartCardBiometryAuthenticationTypeIsValid(type.getValue());
	}

	private static native boolean NSmartCardBiometryAuthenticationTypeIsValid(int eAuthenticationType);

	/**
	 * Checks if biometric FMR grade is valid.
	 *
	 * @param grade Biometric FMR grade.
	 * @return <code>true</code> if <code>grade</code> is valid, <code>false</code> otherwise.
	 */
	public static boolean fmrGradeIsValid(SCardFMRGrade grade) {
		// A null grade throws NullPointerException here, before any native call.
		return NSmartCardBiometryFmrGradeIsValid(grade.getValue());
	}

	private static native boolean NSmartCardBiometryFmrGradeIsValid(int eFmrGrade);

	/**
	 * Gets authentication type from authentication indicator and biometric FMR grade indicator.
	 *
	 * @param bValue Authentication indicator and biometric FMR grade indicator.
	 * @return Authentication type.
	 */
	public static SCardAuthenticationType getAuthenticationType(byte bValue) {
		IntByReference peAuthenticationType = new IntByReference();
		// The out parameter is read only after the result code passes NResult.check.
		NResult.check(NSmartCardBiometryGetAuthenticationType(bValue, peAuthenticationType));
		// Maps the native integer back through the enum's value lookup, not through its
		// declaration order.
		return SCardAuthenticationType.get(peAuthenticationType.getValue());
	}

	private static native int NSmartCardBiometryGetAuthenticationType(byte bValue, IntByReference peAuthenticationType);

	/**
	 * Gets biometric FMR grade from authentication indicator and biometric FMR grade indicator.
	 *
	 * @param bValue Authentication indicator and biometric FMR grade indicator.
	 * @return Biometric FMR grade.
	 */
	public static SCardFMRGrade getFMRGrade(byte bValue) {
		IntByReference peFmrGrade = new IntByReference();
		// The out parameter is read only after the result code passes NResult.check.
		NResult.check(NSmartCardBiometryGetFmrGrade(bValue, peFmrGrade));
		return SCardFMRGrade.get(peFmrGrade.getValue());
	}

	private static native int NSmartCardBiometryGetFmrGrade(byte bValue, IntByReference peFmrGrade);

	/**
	 * Makes authentication indicator and biometric FMR grade indicator from authentication type and biometric FMR grade.
	 *
	 * @param type Authentication type.
	 * @param grade Biometric FMR grade.
	 * @return Authentication indicator and biometric FMR grade indicator.
	 */
	public static byte makeAuthenticationTypeAndFmrGrade(SCardAuthenticationType type, SCardFMRGrade grade) {
		ByteByReference pbAuthenticationTypeAndFmrGrade = new ByteByReference();
		// Both arguments must be non-null. Only their integer values cross to native code, which
		// packs them into one byte.
		NResult.check(NSmartCardBiometryMakeAuthenticationTypeAndFmrGradeByte(type.getValue(), grade.getValue(), pbAuthenticationTypeAndFmrGrade));
		return pbAuthenticationTypeAndFmrGrade.getValue();
	}

	private static native int NSmartCardBiometryMakeAuthenticationTypeAndFmrGradeByte(int eAuthenticationType, int eFmrGrade, ByteByReference pbAuthenticationTypeAndFmrGrade);

	/**
	 * Gets type of this type.
	 *
	 * @return Type for this type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NSmartCardsBiometryTypeOf(phType));
		HNObject hType = phType.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// Ownership of the handle has passed to the returned object.
			hType = null;
			return type;
		} finally {
			// A handle reaches this unref only when fromHandle threw before ownership passed.
			NObject.unref(hType);
		}
	}

	private static native int NSmartCardsBiometryTypeOf(HNObjectByReference phType);
}
