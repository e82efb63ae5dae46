/*
 * Encodes user group roles as integers 0 to 4, Common first and AllCommonUsers last, and decodes
 * them.
 */
package com.pelnenor.ncheck.dataService.bo.common;

public enum UserGroupRole {
	Common(0), ClientAdmin(1), CustomerAdmin(2), NCheckAdmin(3), AllCommonUsers(4);

	private final int value;

	private UserGroupRole(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static UserGroupRole getEnumValue(int value) {
		switch (value) {
		case 0:
			return Common;
		case 1:
			return ClientAdmin;
		case 2:
			return CustomerAdmin;
		case 3:
			return NCheckAdmin;
		case 4:
			return AllCommonUsers;
		// Any code outside 0 to 4 throws AssertionError.
		default:
			throw new AssertionError("Invalid value");
		}
	}
}
