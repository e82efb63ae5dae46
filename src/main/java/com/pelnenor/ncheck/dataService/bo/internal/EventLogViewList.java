/*
 * Maps EventLogView elements found directly inside a ReturnValue element to a list and reports
 * their count.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.view.EventLogView;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ReturnValue", strict = false)
public class EventLogViewList {
	/**
	 * Because required is false, an empty response leaves list null instead of raising a
	 * deserialization error.
	 */
	@ElementList(inline = true, required = false, type = EventLogView.class)
	private List<EventLogView> list;

	public List<EventLogView> getList() {
		return list;
	}

	public void setList(List<EventLogView> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		// Checks for null before calling size, so printing never fails on a null list.
		if (list != null) {
			return "Number of Items: " + list.size();
		} else {
			return "Empty List";
		}
	}

}
