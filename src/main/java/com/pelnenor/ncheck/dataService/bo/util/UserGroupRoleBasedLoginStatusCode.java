/*
 * Outcome codes for a role-based login, held in UserGroupRoleBasedLoginEventData.Status.
 */
package com.pelnenor.ncheck.dataService.bo.util;

public enum UserGroupRoleBasedLoginStatusCode {
	Undefined,
	Error,
	UserNotFound,
	MultipleUsersFound,
	DeviceNotFound,
	AuthenticationSuccess
}
