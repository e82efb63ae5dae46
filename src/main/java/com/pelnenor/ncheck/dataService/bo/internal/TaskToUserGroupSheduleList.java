/*
 * Collects TaskToUserGroupShedule entries from XML through Simple XML; no root name is given, so
 * the library derives it from the class, and unknown elements are skipped.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.TaskToUserGroupShedule;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class TaskToUserGroupSheduleList {

	@ElementList(inline = true, required = false, type = TaskToUserGroupShedule.class)
	private List<TaskToUserGroupShedule> list;

	public final List<TaskToUserGroupShedule> getList() {
		return list;
	}

	public final void setList(List<TaskToUserGroupShedule> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		// Null, not an empty list, signals that no entries were parsed.
		if (this.list != null) {
			return "Number of Items: " + this.list.size();
		} else {
			return "Empty List";
		}
	}
}
