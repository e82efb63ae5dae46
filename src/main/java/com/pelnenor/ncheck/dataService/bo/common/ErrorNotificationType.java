/*
 * Encodes how errors are reported as integers 0 to 2 and decodes them back with getEnumValue.
 */
package com.pelnenor.ncheck.dataService.bo.common;

public enum ErrorNotificationType {
	None(0), Email(1), SystemAutoCorrect(2);

	private final int value;

	private ErrorNotificationType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static ErrorNotificationType getEnumValue(int value) {
		switch (value) {
		case 0:
			return None;
		case 1:
			return Email;
		case 2:
			return SystemAutoCorrect;
		default:
			// Unknown codes throw AssertionError instead of falling back to None.
			throw new AssertionError("Invalid value");
		}
	}
}
