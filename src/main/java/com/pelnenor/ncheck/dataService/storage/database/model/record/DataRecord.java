/*
 * Holds one record as a mutable bean of nullable Long, Date and String fields, set and read
 * through plain accessors. A second set of getters reads the same fields under other names, so a
 * value stored through one setter comes back from two getters; for example setCreatedDate(d) makes
 * both getCreatedDate() and getShiftStart() return d. Each setter assigns its argument directly
 * except setUserId, which skips null. Every field starts as null, so any getter can return null
 * until its field is set.
 */
package com.pelnenor.ncheck.dataService.storage.database.model.record;

import java.util.Date;

public class DataRecord {
	/**
	 * Also returned by getStartLogId; because setUserId ignores null, once this holds a value it
	 * cannot be put back to null through the setter.
	 */
	private Long userId;
	private Long deviceId;
	private Date timeStamp;
	private Long customerId;
	private Long sessionId;
	/**
	 * Read back by both getOccurrence and getNormalWorkSeconds.
	 */
	private Long occurrence;
	private Long status;
	private Date createdDate;
	private Date startTime;
	private Date endTime;
	private Date modifiedDate;
	private Long offlineId;
	/**
	 * Read back by both getTaskId and getEndLogId, so setTaskId changes the result of each.
	 */
	private Long taskId;
	private Long entityType;
	private String lon;
	private String lat;
	private String alt;
	/**
	 * Read back by both getWorkTimeSeconds and getShiftDurationSeconds.
	 */
	private Long workTimeSeconds;
	/**
	 * editable is returned by getEditable and getWorkWindowStartSeconds, and capability below by
	 * getCapability and getWorkWindowDurationSeconds, so each setter feeds two getters.
	 */
	private Long editable;
	private Long deviceType;
	private Long capability;

	public Long getUserId() {
		return userId;
	}

	public void setOfflineId(Long offlineId) {
		this.offlineId = offlineId;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	public Long getCustomerId() {
		return customerId;
	}

	// A null argument keeps the current value.
	public void setUserId(Long userId) {
		if (userId != null)
			this.userId = userId;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Long getStatus() {
		return status;
	}

	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}

	public void setAlt(String alt) {
		this.alt = alt;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setCustomerId(Long customerId) {
		this.customerId = customerId;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setSessionId(Long sessionId) {
		this.sessionId = sessionId;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setDeviceType(Long deviceType) {
		this.deviceType = deviceType;
	}

	public Long getOccurrence() {
		return occurrence;
	}

	public void setStatus(Long status) {
		this.status = status;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public Long getWorkTimeSeconds() {
		return workTimeSeconds;
	}

	public void setEntityType(Long entityType) {
		this.entityType = entityType;
	}

	public Long getEditable() {
		return editable;
	}

	public void setOccurrence(Long occurrence) {
		this.occurrence = occurrence;
	}

	public Long getCapability() {
		return capability;
	}

	public void setWorkTimeSeconds(Long workTimeSeconds) {
		this.workTimeSeconds = workTimeSeconds;
	}

	public void setEditable(Long editable) {
		this.editable = editable;
	}

	public void setCapability(Long capability) {
		this.capability = capability;
	}

	// An attendance record read by EventLogQueries keeps the shift data in these fields: task start
	// in createdDate, task span in workTimeSeconds, first/last event log ids in userId/taskId, normal
	// work in occurrence, overtime window in editable/capability (user id in customerId, task id in
	// status).
	public Date getShiftStart() {
		return createdDate;
	}

	/**
	 * Returns the boxed field as it is, so the result is null until a value is set, and unboxing
	 * it to long would then throw NullPointerException.
	 */
	public Long getShiftDurationSeconds() {
		return workTimeSeconds;
	}

	public Long getStartLogId() {
		return userId;
	}

	public Long getEndLogId() {
		return taskId;
	}

	public Long getNormalWorkSeconds() {
		return occurrence;
	}

	public Long getWorkWindowStartSeconds() {
		return editable;
	}

	public Long getWorkWindowDurationSeconds() {
		return capability;
	}
}
