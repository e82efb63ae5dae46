/*
 * Wraps IdentificationTypeValuePair elements written inline under a single root element.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.IdentificationTypeValuePair;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class IdentificationTypeValuePairList {
	/**
	 * Unlike most list wrappers here, this list is required: the framework rejects a document with
	 * no pairs instead of leaving null.
	 */
	@ElementList(inline = true, type = IdentificationTypeValuePair.class)
	private List<IdentificationTypeValuePair> list;

	public final List<IdentificationTypeValuePair> getList() {
		return list;
	}

	public final void setList(List<IdentificationTypeValuePair> list) {
		this.list = list;
	}

}
