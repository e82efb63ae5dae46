/*
 * Wraps a ReturnValue XML element whose CustomerToUserCustom children appear directly inside it,
 * with no wrapping list element, and exposes them as a list.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.CustomerToUserCustom;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ReturnValue", strict = false)
public class CustomerToUserCustomList {
	/**
	 * required = false means a reply without such children leaves list null rather than failing.
	 */
	@ElementList(inline = true, required = false, type = CustomerToUserCustom.class)
	private List<CustomerToUserCustom> list;

	public final List<CustomerToUserCustom> getList() {
		return list;
	}

	public final void setList(List<CustomerToUserCustom> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		// Reports the item count, or Empty List when the field is null.
		if (list != null) {
			return "Number of Items: " + list.size();
		} else {
			return "Empty List";
		}
	}
}
