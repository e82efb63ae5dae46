/*
 * Collects IdPolicy entries placed inline under a ReturnValue element and describes the result by
 * count.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.IdPolicy;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ReturnValue", strict = false)
public class IdPolicyList {
	/**
	 * May stay null when the response carries no IdPolicy elements.
	 */
	@ElementList(inline = true, required = false, type = IdPolicy.class)
	private List<IdPolicy> list;

	public final List<IdPolicy> getList() {
		return list;
	}

	public final void setList(List<IdPolicy> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		// An empty but non-null list prints Number of Items: 0.
		if (list != null) {
			return "Number of Items: " + list.size();
		} else {
			return "Empty List";
		}
	}

}
