/*
 * Carries SyncEventData entries read by the Simple XML framework; strict false lets unknown
 * elements pass without failing the parse.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.SyncEventData;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class SyncEventlogList {

	@ElementList(inline = true, required = false, type = SyncEventData.class)
	private List<SyncEventData> list;

	public final List<SyncEventData> getList() {
		return list;
	}

	public final void setList(List<SyncEventData> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		// A reply with no entries leaves the list null, and toString reports that as Empty List
		// rather than zero items.
		if (this.list != null) {
			return "Number of Items: " + this.list.size();
		} else {
			return "Empty List";
		}
	}
}
