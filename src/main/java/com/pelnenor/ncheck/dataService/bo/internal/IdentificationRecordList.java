/*
 * Holds IdentificationRecord elements listed inline under a root whose name comes from the
 * framework default.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.IdentificationRecord;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class IdentificationRecordList {
	/**
	 * Optional, so a root without records yields a null list rather than an error.
	 */
	@ElementList(inline = true, required = false, type = IdentificationRecord.class)
	private List<IdentificationRecord> list;

	public final List<IdentificationRecord> getList() {
		return list;
	}

	public final void setList(List<IdentificationRecord> list) {
		this.list = list;
	}

}
