/*
 * Wraps ExternalExecutable entries from a ReturnValue element; the list field is the only state
 * and is set either by deserialization or by setList.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.ExternalExecutable;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ReturnValue", strict = false)
public class ExternalExecutableList {
	/**
	 * Optional inline list: no entries means null, not an empty list.
	 */
	@ElementList(inline = true, required = false, type = ExternalExecutable.class)
	private List<ExternalExecutable> list;

	public List<ExternalExecutable> getList() {
		return list;
	}

	public void setList(List<ExternalExecutable> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		// Guards against null before calling size.
		if (list != null) {
			return "Number of Items: " + list.size();
		} else {
			return "Empty List";
		}
	}

}
