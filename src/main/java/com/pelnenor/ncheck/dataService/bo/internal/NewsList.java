/*
 * Package-private wrapper that reads plain text entries inline under a ReturnValue element into a
 * list of strings.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ReturnValue", strict = false)
class NewsList {
	/**
	 * Optional; with no entries the list is null, which toString reports as Empty List.
	 */
	@ElementList(inline = true, required = false, type = String.class)
	private List<String> list;

	public final List<String> getList() {
		return list;
	}

	public final void setList(List<String> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		if (list != null) {
			return "Number of Items: " + list.size();
		} else {
			return "Empty List";
		}
	}
}
