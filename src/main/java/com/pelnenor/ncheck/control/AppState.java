package com.pelnenor.ncheck.control;

/**
 * Held in AppSettings; resetState puts it back to SettingsNotValidated.
 */
public enum AppState {
	NoLicense,
	SettingsNotValidated,
	NoSession,
	ServerVersionCompatible,
	ServerVersionIncompatible,
	DeviceNotEnabled,
	DeviceEnabled,

	UserGroupsInitialized,
	UserGroupInitilizationFailed,

	DeviceGroupInitialized,
	DeviceGroupInitializationFailed,
	SessionInitialized,
	SesionInitializingFailed,

	Disconnected,
	Connected
	
}
