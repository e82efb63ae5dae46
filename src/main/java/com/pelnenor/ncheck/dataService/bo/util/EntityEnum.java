/*
 * Enumerates entity kinds by name only; ordinals follow declaration order, so inserting a constant
 * shifts the later ones.
 */
package com.pelnenor.ncheck.dataService.bo.util;

public enum EntityEnum {
	Device,
	EventLog,
	Customer,
	User,
	UserGroup,
	Event,
	Task,
	Location,
	Peripheral,
	DbGuid,
	ExternalExecutable,
	Settings,
	DeleteLog,
	PeripheralMapping,
	DeviceUserGroup
}
