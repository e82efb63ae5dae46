/*
 * Deserializes ErrorModality elements listed inline under the root and reports their count through
 * toString.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.ErrorModality;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ErrorModalityList {
	/**
	 * Optional, so a root with no ErrorModality children yields a null list.
	 */
	@ElementList(inline = true, required = false, type = ErrorModality.class)
	private List<ErrorModality> list;

	public final List<ErrorModality> getList() {
		return list;
	}

	public final void setList(List<ErrorModality> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		// Null prints Empty List, while an empty non-null list prints Number of Items: 0.
		if (list != null) {
			return "Number of Items: " + list.size();
		} else {
			return "Empty List";
		}
	}

}
