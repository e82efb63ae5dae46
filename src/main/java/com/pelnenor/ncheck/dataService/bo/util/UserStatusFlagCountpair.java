/*
 * Pairs a UserStatusFlag with a count, read from XML as optional elements.
 */
package com.pelnenor.ncheck.dataService.bo.util;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Order(elements = { "Count", "UserStatus" })
@Namespace(reference = "NCheck.Core.Model")
@Root(strict = false, name = "UserStatusFlagCountpair")
public class UserStatusFlagCountpair {

	// Stays 0 when the element is absent.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private int Count;

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private UserStatusFlag UserStatus;

	// Equality compares only UserStatus and ignores Count, so two pairs with the same status but
	// different counts are equal.
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof UserStatusFlagCountpair)) {
			return false;
		}
		return ((UserStatusFlagCountpair) o).UserStatus == UserStatus;
	}

	public int getCount() {
		return Count;
	}

	public UserStatusFlag getUserStatus() {
		return UserStatus;
	}

	public void setCount(int count) {
		Count = count;
	}

	public void setUserStatus(UserStatusFlag userStatus) {
		UserStatus = userStatus;
	}

}
