/*
 * Binds Peripheral elements listed directly inside a ReturnValue element to a list and reports the
 * count through toString.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.Peripheral;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ReturnValue", strict = false)
public class PeripheralList {
	/**
	 * Optional, so a reply with no peripherals leaves the list null.
	 */
	@ElementList(inline = true, required = false, type = Peripheral.class)
	private List<Peripheral> list;

	public final List<Peripheral> getList() {
		return list;
	}

	public final void setList(List<Peripheral> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		// Checks null first; a non-null list of five prints Number of Items: 5.
		if (list != null) {
			return "Number of Items: " + list.size();
		} else {
			return "Empty List";
		}
	}

}
