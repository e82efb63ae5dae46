/*
 * Wraps OfflineEventLogData entries written inline under a root element named by the framework
 * default.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.OfflineEventLogData;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class OfflineEventLogDataList {
	/**
	 * Required, unlike most wrappers here: a document with no entries is rejected rather than
	 * leaving null.
	 */
	@ElementList(inline = true, type = OfflineEventLogData.class)
	private List<OfflineEventLogData> list;

	public final List<OfflineEventLogData> getList() {
		return list;
	}

	public final void setList(List<OfflineEventLogData> list) {
		this.list = list;
	}
}
