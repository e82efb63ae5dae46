/*
 * Maps a ReturnValue XML element that holds Task entries directly under it into a list, ignoring
 * elements the class does not map.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.Task;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ReturnValue", strict = false)
public class TaskList {

	@ElementList(inline = true, required = false, type = Task.class)
	private List<Task> list;

	public final List<Task> getList() {
		return list;
	}

	public final void setList(List<Task> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		// A null list means the reply carried no Task elements, since required is false.
		if (this.list != null) {
			return "Number of Items: " + this.list.size();
		} else {
			return "Empty List";
		}
	}
}
