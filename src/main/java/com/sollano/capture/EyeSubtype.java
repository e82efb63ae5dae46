/*
 * Holds an eye-subtype code from 0 to 3, defaulting to 0, and names it in toString. The int
 * constructor and setValue check the code against validValues. On InvalidValueException they print
 * the stack trace and leave value as it was.
 */
package com.sollano.capture;

public class EyeSubtype extends EnumValue {
	private int[] validValues = { 0, 1, 2, 3 };

	public EyeSubtype() {
		value = 0;
	}

	public EyeSubtype(int subtype) {
		try {
			validate(validValues, subtype, "IddkEyeSubtype invalid value !");
			value = subtype;
		} catch (InvalidValueException ive) {
			ive.printStackTrace();
		}
	}

	@Override
	public void setValue(int subtype) {
		try {
			validate(validValues, subtype, "IddkEyeSubtype invalid value !");
			value = subtype;
		} catch (InvalidValueException ive) {
			ive.printStackTrace();
		}
	}

	@Override
	public String toString() {
		String retStr = "Invalid value";

		switch (value) {
		case 0:
			retStr = "IDDK_UNKNOWN_EYE";
			break;
		case 1:
			retStr = "IDDK_RIGHT_EYE";
			break;
		case 2:
			retStr = "IDDK_LEFT_EYE";
			break;
		case 3:
			retStr = "IDDK_BOTH_EYE";
			break;
		}

		return retStr;

	}
}
