/*
 * User status kinds; each trailing comment gives the constant's ordinal.
 */
package com.pelnenor.ncheck.dataService.bo.util;

public enum UserStatusFlag {

	NotDefined, // 0
	Disabled, // 1
	Enabled, // 2
	EnabledAndCheckedIn, // 3
	EnabledAndCheckedOut // 4
	;
}
