/*
 * Holds TaskWithGroups entries read inline from XML by the Simple XML framework, with a toString
 * that reports only their count.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.view.TaskWithGroups;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class TaskWithGroupsList {

	@ElementList(inline = true, required = false, type = TaskWithGroups.class)
	private List<TaskWithGroups> list;

	public final List<TaskWithGroups> getList() {
		return list;
	}

	public final void setList(List<TaskWithGroups> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		// Without any TaskWithGroups elements the field stays null and this branch yields Empty
		// List.
		if (this.list != null) {
			return "Number of Items: " + this.list.size();
		} else {
			return "Empty List";
		}
	}
}
