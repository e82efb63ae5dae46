/*
 * Package-private container for UserOnlineStatus entries directly under a ReturnValue XML element,
 * parsed by the Simple XML framework with unknown elements ignored.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.UserOnlineStatus;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ReturnValue", strict = false)
class UserOnlineStatusList {

	@ElementList(inline = true, required = false, type = UserOnlineStatus.class)
	private List<UserOnlineStatus> list;

	public List<UserOnlineStatus> getList() {
		return list;
	}

	public void setList(List<UserOnlineStatus> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		// Absent entries leave the list null, so that case prints Empty List.
		if (list != null) {
			return "Number of Items: " + list.size();
		} else {
			return "Empty List";
		}
	}
}
