/*
 * Maps device states to integer codes and back; getEnumValue must stay in step with the
 * constructor arguments.
 */
package com.pelnenor.ncheck.dataService.bo.common;

public enum DeviceStatus {
	NotDefined(0), Blocked(1), Active(2);

	private final int value;

	private DeviceStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static DeviceStatus getEnumValue(int value) {
		switch (value) {
		case 0:
			return NotDefined;
		case 1:
			return Blocked;
		case 2:
			return Active;
		default:
			// Codes other than 0, 1 or 2 throw AssertionError.
			throw new AssertionError("Invalid value");
		}
	}
}
