/*
 * Plain bean, with no XML annotations, holding customer and device IDs, an active flag and two
 * instants. StartTime and TimeStamp are kept as ISO strings: the setters format a Date through
 * DateUtils and the getters parse it back.
 */
package com.pelnenor.ncheck.dataService.bo;

import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;

public class Session {

	private long CustomerId;
	private long DeviceId;
	private boolean IsActive;
	private long SessionId;
	private String StartTime;
	private String TimeStamp;

	public long getCustomerId() {
		return CustomerId;
	}

	public long getDeviceId() {
		return DeviceId;
	}

	public long getSessionId() {
		return SessionId;
	}

	/**
	 * The stored string goes straight to the parser, even when it was never set.
	 */
	public Date getStartTime() {
		return DateUtils.parseIsoDateTime(StartTime);
	}

	public Date getTimeStamp() {
		return DateUtils.parseIsoDateTime(TimeStamp);
	}

	public boolean isIsActive() {
		return IsActive;
	}

	public void setCustomerId(long customerId) {
		CustomerId = customerId;
	}

	public void setDeviceId(long deviceId) {
		DeviceId = deviceId;
	}

	public void setIsActive(boolean isActive) {
		IsActive = isActive;
	}

	public void setSessionId(long sessionId) {
		SessionId = sessionId;
	}

	public void setStartTime(Date value) {
		StartTime = DateUtils.formatIso(value);
	}

	public void setTimeStamp(Date value) {
		TimeStamp = DateUtils.formatIso(value);
	}

}
