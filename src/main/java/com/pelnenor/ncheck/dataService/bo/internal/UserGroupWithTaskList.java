/*
 * Holds UserGroupWithTasks entries parsed inline by the Simple XML framework, ignoring unknown
 * elements because strict is false.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.UserGroupWithTasks;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class UserGroupWithTaskList {

	@ElementList(inline = true, required = false, type = UserGroupWithTasks.class)
	private List<UserGroupWithTasks> list;

	public final List<UserGroupWithTasks> getList() {
		return list;
	}

	public final void setList(List<UserGroupWithTasks> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		// Reports only the entry count; a null list means none were present.
		if (this.list != null) {
			return "Number of Items: " + this.list.size();
		} else {
			return "Empty List";
		}
	}
}
