/*
 * Holds DeleteLog elements read inline under a root element; unknown elements are skipped because
 * strict is false.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.DeleteLog;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class DeleteLogList {
	/**
	 * Absent entries leave list null instead of empty.
	 */
	@ElementList(inline = true, required = false, type = DeleteLog.class)
	private List<DeleteLog> list;

	public final List<DeleteLog> getList() {
		return list;
	}

	public final void setList(List<DeleteLog> list) {
		this.list = list;
	}
}
