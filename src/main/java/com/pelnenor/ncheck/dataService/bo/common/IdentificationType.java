/*
 * Assigns each identification method a consecutive integer code from 0 to 20, giving combined
 * methods such as RfidThenFace their own code, and converts codes back through a switch that lists
 * each one.
 */
package com.pelnenor.ncheck.dataService.bo.common;

public enum IdentificationType {
	NotDefined(0), Fp(1), Face(2), Iris(3), PinPad(4), Password(5), RfidTag(
			6), FaceFromImage(7), LoginNameThenFace(8), LoginNameThenFinger(
			9), RfidThenFace(10), RfidThenFinger(11), WebUiAdminPassword(12), LoginNameThenIris(
			13), RfidThenIris(14), Barcode(15), BarcodeThenFace(16), BarcodeThenFinger(
			17), BarcodeThenIris(18), ThirdPartyFpScanner(19), ClientSide(20);

	private final int value;

	private IdentificationType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Decoding must be extended along with the constant list; a new constant without a matching
	 * case would encode but fail to decode.
	 */
	public static IdentificationType getEnumValue(int value) {
		switch (value) {
		case 0:
			return NotDefined;
		case 1:
			return Fp;
		case 2:
			return Face;
		case 3:
			return Iris;
		case 4:
			return PinPad;
		case 5:
			return Password;
		case 6:
			return RfidTag;
		case 7:
			return FaceFromImage;
		case 8:
			return LoginNameThenFace;
		case 9:
			return LoginNameThenFinger;
		case 10:
			return RfidThenFace;
		case 11:
			return RfidThenFinger;
		case 12:
			return WebUiAdminPassword;
		case 13:
			return LoginNameThenIris;
		case 14:
			return RfidThenIris;
		case 15:
			return Barcode;
		case 16:
			return BarcodeThenFace;
		case 17:
			return BarcodeThenFinger;
		case 18:
			return BarcodeThenIris;
		case 19:
			return ThirdPartyFpScanner;
		case 20:
			return ClientSide;

		// Codes below 0 or above 20 throw AssertionError.
		default:
			throw new AssertionError("Invalid value");
		}
	}
}
