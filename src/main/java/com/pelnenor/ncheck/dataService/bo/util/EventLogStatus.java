/*
 * Maps event log statuses to the integer codes 0 to 2 and back.
 */
package com.pelnenor.ncheck.dataService.bo.util;

public enum EventLogStatus {

	NotDefined(0), ErrorIdentification(1), ReplacedByNewLog(2);

	private final int value;

	private EventLogStatus(int value) {
		this.value = value;
	}

	/**
	 * Reverse lookup by code, for example 2 returns ReplacedByNewLog; any other code, such as 3,
	 * throws AssertionError instead of returning null.
	 */
	public static EventLogStatus getEnumValue(int value) {
		switch (value) {
		case 0:
			return NotDefined;
		case 1:
			return ErrorIdentification;
		case 2:
			return ReplacedByNewLog;
		default:
			throw new AssertionError("Invalid value");
		}
	}

	public int getValue() {
		return value;
	}
}
