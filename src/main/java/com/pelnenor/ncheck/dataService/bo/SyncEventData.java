/*
 * Simple XML bean pairing an offline record ID with a TaskEnrollmentStatusCode; both are required
 * elements in the NCheck.Core.Model namespace.
 */
package com.pelnenor.ncheck.dataService.bo;

import com.pelnenor.ncheck.dataService.bo.util.TaskEnrollmentStatusCode;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "SyncEventData", strict = false)
@Order(elements = { "offlineId", "Status" })
@Namespace(reference = "NCheck.Core.Model")
public class SyncEventData {

	// Element names come from field names, so this one is written as lowercase offlineId, which
	// matches the Order list.
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private long offlineId;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private TaskEnrollmentStatusCode Status;

	public long getOfflineId() {
		return offlineId;
	}

	public TaskEnrollmentStatusCode getStatus() {
		return Status;
	}

	public void setOfflineId(long offlineId) {
		this.offlineId = offlineId;
	}

	public void setStatus(TaskEnrollmentStatusCode status) {
		Status = status;
	}
}
