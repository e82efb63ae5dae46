/*
 * Wraps the TaskInstanceCalenderDayView entries of an XML element named ReturnValue, parsed by the
 * Simple XML framework; unknown child elements are ignored because strict is false.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.view.TaskInstanceCalenderDayView;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ReturnValue", strict = false)
public class TaskInstanceViewRangeForPeriodList {

	/**
	 * Entries sit directly under ReturnValue with no wrapper element, and the list stays null if
	 * none are present.
	 */
	@ElementList(inline = true, required = false, type = TaskInstanceCalenderDayView.class)
	private List<TaskInstanceCalenderDayView> list;

	public final List<TaskInstanceCalenderDayView> getList() {
		return list;
	}

	public final void setList(List<TaskInstanceCalenderDayView> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		if (this.list != null) {
			return "Number of Items: " + this.list.size();
		} else {
			return "Empty List";
		}
	}
}
