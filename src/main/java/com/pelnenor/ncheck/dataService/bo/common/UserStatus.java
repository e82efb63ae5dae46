/*
 * Encodes user states as integers 0 to 3, including Deleted, and decodes them with getEnumValue.
 */
package com.pelnenor.ncheck.dataService.bo.common;

public enum UserStatus {
	NotDefined(0), Blocked(1), Active(2), Deleted(3);

	private final int value;

	private UserStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static UserStatus getEnumValue(int value) {
		switch (value) {
		case 0:
			return NotDefined;
		case 1:
			return Blocked;
		case 2:
			return Active;
		case 3:
			return Deleted;
		// Codes outside 0 to 3 throw AssertionError.
		default:
			throw new AssertionError("Invalid value");
		}
	}
}
