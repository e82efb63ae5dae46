/*
 * Holds EventLogDataModel entries from a ReturnValue element; unlike most list wrappers here, its
 * accessors are not final, so subclasses can override them.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.EventLogDataModel;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ReturnValue", strict = false)
public class EventLogDataModelList {
	/**
	 * Inline and optional: entries sit directly under ReturnValue and may be absent, leaving null.
	 */
	@ElementList(inline = true, required = false, type = EventLogDataModel.class)
	private List<EventLogDataModel> list;

	public List<EventLogDataModel> getList() {
		return list;
	}

	public void setList(List<EventLogDataModel> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		// Null prints Empty List.
		if (list != null) {
			return "Number of Items: " + list.size();
		} else {
			return "Empty List";
		}
	}

}
