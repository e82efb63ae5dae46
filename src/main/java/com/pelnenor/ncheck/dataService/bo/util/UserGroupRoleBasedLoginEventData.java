/*
 * Carries the result of a role-based login: the role, the status code and the user data, each as
 * an XML element.
 */
package com.pelnenor.ncheck.dataService.bo.util;

import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.common.UserGroupRole;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "NCheck.Core.Model")
@Root(strict = false, name = "UserGroupRoleBasedLoginEventData")
public class UserGroupRoleBasedLoginEventData {

	/**
	 * Unlike the other classes here, these elements are not marked required = false, so Simple XML
	 * fails to read the XML if any of them is missing.
	 */
	@Element(name = "Role")
	private UserGroupRole Role;

	@Element(name = "Status")
	private UserGroupRoleBasedLoginStatusCode Status;

	@Element(name = "UserData")
	private User UserData;

	public final UserGroupRole getRole() {
		return Role;
	}

	public final UserGroupRoleBasedLoginStatusCode getStatus() {
		return Status;
	}

	public final User getUserData() {
		return UserData;
	}

	public final void setRole(UserGroupRole role) {
		Role = role;
	}

	public final void setStatus(UserGroupRoleBasedLoginStatusCode status) {
		Status = status;
	}

	public final void setUserData(User userData) {
		UserData = userData;
	}
}
