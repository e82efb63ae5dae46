/*
 * Encodes peripheral connection states as integers 0 to 3 and decodes them with getEnumValue.
 */
package com.pelnenor.ncheck.dataService.bo.common;

public enum PeripheralStatus {
	NotDefined(0), Connected(1), Disconnected(2), NotRegistered(3);

	private final int value;

	private PeripheralStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static PeripheralStatus getEnumValue(int value) {
		switch (value) {
		case 0:
			return NotDefined;
		case 1:
			return Connected;
		case 2:
			return Disconnected;
		case 3:
			return NotRegistered;
		// Any other code throws AssertionError, so callers reading stored values must hold a valid
		// code.
		default:
			throw new AssertionError("Invalid value");
		}
	}
}
