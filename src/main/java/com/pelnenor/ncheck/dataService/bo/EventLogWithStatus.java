/*
 * Plain holder pairing an EventLog with a TaskInstanceStatus, with no XML annotations and visible
 * only within this package.
 */
package com.pelnenor.ncheck.dataService.bo;

import com.pelnenor.ncheck.dataService.bo.util.TaskInstanceStatus;

class EventLogWithStatus {

	private EventLog Log;
	private TaskInstanceStatus Status;
	
	public EventLog getLog() {
		return Log;
	}
	
	public TaskInstanceStatus getStatus() {
		return Status;
	}
	
	public void setLog(EventLog log) {
		Log = log;
	}
	
	public void setStatus(TaskInstanceStatus status) {
		Status = status;
	}

}
