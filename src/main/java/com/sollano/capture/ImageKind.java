/*
 * Holds an image-kind code drawn from nine allowed values, defaulting to 0, and maps each one to a
 * name in toString. The int constructor and setValue check the code against validValues. When
 * InvalidValueException is thrown they only print its stack trace, so value is left unchanged and
 * no error reaches the caller.
 */
package com.sollano.capture;

public class ImageKind extends EnumValue {

	private int[] validValues = { 0, 1, 2, 3, 7, 4103, 4104, 4105, 4106 };

	public ImageKind() {
		value = 0;
	}

	public ImageKind(int kind) {
		try {
			validate(validValues, kind, "IddkImageKind invalid value !");
			value = kind;
		} catch (InvalidValueException ive) {
			ive.printStackTrace();
		}
	}

	@Override
	public void setValue(int kind) {
		try {
            validate(validValues, kind, "IddkImageKind invalid value !");
            value = kind;
        } catch (InvalidValueException ive) {
            ive.printStackTrace();
        }
    }

	@Override
	public String toString() {
		String retStr = "Invalid value";

		switch (value) {
		case 0:
			retStr = "IDDK_IKIND_UNKNOWN";
			break;
		case 1:
			retStr = "IDDK_IKIND_K1";
			break;
		case 2:
			retStr = "IDDK_IKIND_K2";
			break;
		case 3:
			retStr = "IDDK_IKIND_K3";
			break;
		case 7:
			retStr = "IDDK_IKIND_K7";
			break;
		case 4103:
			retStr = "IDDK_IKIND_K7_1_5";
			break;
		case 4104:
			retStr = "IDDK_IKIND_K7_2_5";
			break;
		case 4105:
			retStr = "IDDK_IKIND_K7_3_5";
			break;
		case 4106:
			retStr = "IDDK_IKIND_K7_5_0";
			break;
		}

		return retStr;
	}
}
