/*
 * Package-private holder for the UserEventView entries found directly under a ReturnValue XML
 * element; only code in this package can use it.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.view.UserEventView;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ReturnValue", strict = false)
class UserEventViewList {

	@ElementList(inline = true, required = false, type = UserEventView.class)
	private List<UserEventView> list;

	public final List<UserEventView> getList() {
		return list;
	}

	public final void setList(List<UserEventView> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		// The list is null when the reply held no entries, because required is false.
		if (this.list != null) {
			return "Number of Items: " + this.list.size();
		} else {
			return "Empty List";
		}
	}
}
