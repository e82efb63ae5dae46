/*
 * Holds ActiveUserView entries read from a ReturnValue XML element by the Simple XML framework,
 * which fills the field directly since there is no setter.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * strict = false makes unknown child elements be skipped.
 */
@Root(name = "ReturnValue", strict = false)
public class ActiveUserViewList {
	@ElementList(inline = true, required = false, type = ActiveUserView.class)
	private List<ActiveUserView> list;

	public final List<ActiveUserView> getList() {
		return list;
	}

	@Override
	public String toString() {
		// A missing list leaves the field null, which prints as Empty List.
		if (list != null) {
			return "Number of Items: " + list.size();
		} else {
			return "Empty List";
		}
	}

}
