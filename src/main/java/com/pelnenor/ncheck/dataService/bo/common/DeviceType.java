/*
 * Pairs device kinds with integer codes, Server as -1 and Client as 1, and converts codes back.
 */
package com.pelnenor.ncheck.dataService.bo.common;

public enum DeviceType {
	Server(-1), Client(1);

	private final int value;

	private DeviceType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static DeviceType getEnumValue(int value) {
		switch (value) {
		case -1:
			return Server;
		case 1:
			return Client;
		default:
			// Zero or any other code throws AssertionError.
			throw new AssertionError("Invalid value");
		}
	}
}
