/*
 * Holds PeripheralPair entries read inline under a root element, using the framework default root
 * name since none is given.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.PeripheralPair;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class PeripheralPairList {
	/**
	 * No pairs in the document leaves list null.
	 */
	@ElementList(inline = true, required = false, type = PeripheralPair.class)
	private List<PeripheralPair> list;

	public final List<PeripheralPair> getList() {
		return list;
	}

	public final void setList(List<PeripheralPair> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		// Gives the size, or Empty List for null.
		if (list != null) {
			return "Number of Items: " + list.size();
		} else {
			return "Empty List";
		}
	}
}
