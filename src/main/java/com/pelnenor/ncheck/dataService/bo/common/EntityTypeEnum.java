/*
 * Numbers entity kinds 0 to 6 in declaration order and resolves a code back through getEnum, which
 * is named differently from the getEnumValue of its sibling enums.
 */
package com.pelnenor.ncheck.dataService.bo.common;

public enum EntityTypeEnum {
	User(0), UserGroup(1), Task(2), PeripheralMapping(3), Device(4), UserGroupUser(5), Peripheral(
			6);

	private final int value;

	private EntityTypeEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static EntityTypeEnum getEnum(int value) {
		switch (value) {
		case 0:
			return User;
		case 1:
			return UserGroup;
		case 2:
			return Task;
		case 3:
			return PeripheralMapping;
		case 4:
			return Device;
		case 5:
			return UserGroupUser;
		case 6:
			return Peripheral;
		default:
			// Codes outside 0 to 6 throw AssertionError.
			throw new AssertionError("Invalid value");
		}
	}
}
