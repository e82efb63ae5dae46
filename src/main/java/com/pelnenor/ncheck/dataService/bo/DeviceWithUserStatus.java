/*
 * Extends the device mapping with one optional TaskState element and writes it under the root name
 * DeviceWithUserStatus instead of Device. The order list repeats the device element names and
 * appends TaskState last.
 */
package com.pelnenor.ncheck.dataService.bo;

import com.pelnenor.ncheck.dataService.bo.util.TaskEnrollmentStatusCode;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Order(elements = { "SystemId", "CreatedDate", "CustomerId", "Description", "DeviceCode", "DeviceId", "DeviceType", "IsConnected", "Lat", "Lon", "LongField1", "LongField2",
		"LongField3", "LongField4", "LongField5", "ModifiedDate", "Status", "StringField1", "StringField2", "StringField3", "StringField4", "StringField5", "TaskState" })
@Root(name = "DeviceWithUserStatus", strict = false)
@Namespace(reference = "NCheck.Core.Model")
public class DeviceWithUserStatus extends Device {

	// Left null when incoming XML has no TaskState element.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private TaskEnrollmentStatusCode TaskState;

	public DeviceWithUserStatus() {
	}

	public TaskEnrollmentStatusCode getTaskState() {
		return TaskState;
	}

	public void setTaskState(TaskEnrollmentStatusCode TaskState) {
		this.TaskState = TaskState;
	}

}
