/*
 * Holds an LED identifier from the set 3, 4, 6 and 10, defaulting to 3. The int constructor and
 * setValue validate then assign, and a rejected code only prints a stack trace. toString names 3,
 * 4 and 6 and otherwise returns the fallback text.
 */
package com.sollano.capture;

public class LedId extends EnumValue {

	private int[] validValues = { 3, 4, 6, 10 };

	public LedId() {
		value = 3;
	}

	public LedId(int ledid) {
		try {
			validate(validValues, ledid, "IddkLedId invalid value !");
			value = ledid;
		} catch (InvalidValueException ive) {
			ive.printStackTrace();
		}
	}

	@Override
	public void setValue(int ledid) {
		try {
			validate(validValues, ledid, "IddkLedId invalid value !");
			value = ledid;
		} catch (InvalidValueException ive) {
			ive.printStackTrace();
		}
	}

	@Override
	public String toString() {
		String retStr = "Invalid value";

		switch (value) {
		case 3:
			return ("IDDK_LED_GREEN");
		case 4:
			return ("IDDK_LED_RED");
		case 6:
			retStr = "IDDK_LED_ORANGE";
			break;

		}

		return retStr;

	}
}
