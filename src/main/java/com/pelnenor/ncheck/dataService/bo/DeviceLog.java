/*
 * Maps one device log entry to and from XML under the NCheck.Core.Model namespace reference. It
 * does not extend the customer entity base, so it declares its own SystemId. Every element is
 * required, so a document missing any of the six is rejected on read.
 */
package com.pelnenor.ncheck.dataService.bo;

import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Namespace(reference = "NCheck.Core.Model")
@Root(name = "DeviceLog", strict = false)
@Order(elements = { "CustomerId", "Description", "DeviceId", "DeviceLogId", "SystemId", "TimeStamp" })
public class DeviceLog {
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private long CustomerId;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private String Description;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private long DeviceId;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private long DeviceLogId;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private String SystemId;
	// Text form of the time stamp; getTimeStamp parses it with DateUtils on each call, and
	// setTimeStamp stores the formatted text of the given Date.
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private String TimeStamp;

	public long getCustomerId() {
		return CustomerId;
	}

	public String getDescription() {
		return Description;
	}

	public long getDeviceId() {
		return DeviceId;
	}

	public long getDeviceLogId() {
		return DeviceLogId;
	}

	public String getSystemId() {
		return SystemId;
	}

	public Date getTimeStamp() {
		return DateUtils.parseIsoDateTime(TimeStamp);
	}

	public void setCustomerId(long CustomerId) {
		this.CustomerId = CustomerId;
	}

	public void setDescription(String Description) {
		this.Description = Description;
	}

	public void setDeviceId(long DeviceId) {
		this.DeviceId = DeviceId;
	}

	public void setDeviceLogId(long DeviceLogId) {
		this.DeviceLogId = DeviceLogId;
	}

	public void setSystemId(String SystemId) {
		this.SystemId = SystemId;
	}

	public void setTimeStamp(Date TimeStamp) {
		this.TimeStamp = DateUtils.formatIso(TimeStamp);
	}

}
