/*
 * Deserializes a ReturnValue element whose children are EventLogViewWithFirstAndMatchingLastEvents
 * records into a list, ignoring unrecognised elements since strict is false.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.view.EventLogViewWithFirstAndMatchingLastEvents;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ReturnValue", strict = false)
public class EventLogViewWithFirstAndMatchingLastEventsList {
	/**
	 * Entries appear inline, without a wrapper element, and may be absent, which leaves list null.
	 */
	@ElementList(inline = true, required = false, type = EventLogViewWithFirstAndMatchingLastEvents.class)
	private List<EventLogViewWithFirstAndMatchingLastEvents> list;

	public List<EventLogViewWithFirstAndMatchingLastEvents> getList() {
		return list;
	}

	public void setList(List<EventLogViewWithFirstAndMatchingLastEvents> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		// Gives the count, for example Number of Items: 2, or Empty List when null.
		if (list != null) {
			return "Number of Items: " + list.size();
		} else {
			return "Empty List";
		}
	}
}
