/*
 * Pairs each event log type with an integer code from 0 to 3 and converts codes back to constants.
 */
package com.pelnenor.ncheck.dataService.bo.util;

public enum EventLogType {

	NotDefined(0), Admin(1), Self(2), Dummy(3);

	private final int value;

	private EventLogType(int value) {
		this.value = value;
	}

	/**
	 * Codes outside 0 to 3 throw AssertionError; 1 yields Admin.
	 */
	public static EventLogType getEnumValue(int value) {
		switch (value) {
		case 0:
			return NotDefined;
		case 1:
			return Admin;
		case 2:
			return Self;
		case 3:
			return Dummy;
		default:
			throw new AssertionError("Invalid value");
		}
	}

	public int getValue() {
		return value;
	}
}
