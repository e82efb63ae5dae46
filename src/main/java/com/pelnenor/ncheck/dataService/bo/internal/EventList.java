/*
 * Binds Event elements directly under a ReturnValue element to a list that callers may also
 * replace through setList.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.Event;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ReturnValue", strict = false)
public class EventList {
	/**
	 * Left null when no Event children are present.
	 */
	@ElementList(inline = true, required = false, type = Event.class)
	private List<Event> list;

	public final List<Event> getList() {
		return list;
	}

	public final void setList(List<Event> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		// For three events this prints Number of Items: 3.
		if (list != null) {
			return "Number of Items: " + list.size();
		} else {
			return "Empty List";
		}
	}
}
