/*
 * Lists the connection states carried as ClientConnectionType in ConnectionTypeCountpair; XML
 * holds them by constant name, so renaming one breaks parsing.
 */
package com.pelnenor.ncheck.dataService.bo.util;

public enum DeviceConnectionStatEnum {

	NotDefined,
	Disabled,
	Enabled,
	EnabledAndConnected,
	EnabledAndDisconnected,
	EnabledAllKeyboard,
	EnabledAllFace,
	EnabledAllFp,
	EnabledAllRfid,
	EnabledConnectedKeyboard,
	EnabledConnectedFace,
	EnabledConnectedFp,
	EnabledConnectedRfid
}
