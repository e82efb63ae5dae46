/*
 * Package-private holder that reads IdentificationRecord entries inline under a root named
 * WrappedLongObject, qualified with the NCheck.Core.Model namespace.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.IdentificationRecord;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@Root(name = "WrappedLongObject", strict = false)
@NamespaceList({ @Namespace(reference = "NCheck.Core.Model") })
class IdentificationRecordArrayObject {
	// This list is required, so reading a document without these entries fails instead of leaving
	// the field null.
	@ElementList(name = "WrappedElementList", inline = true, type = IdentificationRecord.class)
	private List<IdentificationRecord> list;

	public final List<IdentificationRecord> getList() {
		return list;
	}

	public final void setList(List<IdentificationRecord> list) {
		this.list = list;
	}

}
