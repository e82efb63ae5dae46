/*
 * Collects UserGroup entries placed directly under the root XML element; the list stays null when
 * none are sent, and the class does not override toString.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.UserGroup;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class UserGroupList {

	@ElementList(inline = true, required = false, type = UserGroup.class)
	private List<UserGroup> list;

	public final List<UserGroup> getList() {
		return list;
	}

	public final void setList(List<UserGroup> list) {
		this.list = list;
	}
}
