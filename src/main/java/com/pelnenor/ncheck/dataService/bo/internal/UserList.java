/*
 * Gathers User entries placed directly under the root XML element into a list; strict false skips
 * elements this class does not map.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.User;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class UserList {

	@ElementList(inline = true, required = false, type = User.class)
	private List<User> list;

	public final List<User> getList() {
		return list;
	}

	public final void setList(List<User> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		// Null here means no User elements arrived.
		if (this.list != null) {
			return "Number of Items: " + this.list.size();
		} else {
			return "Empty List";
		}
	}
}
