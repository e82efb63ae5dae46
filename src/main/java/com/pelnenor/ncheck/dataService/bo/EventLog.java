/*
 * Maps one event log record to and from XML in the NCheck.Core.Model namespace through Simple XML
 * field annotations, and gives callers plain getters and setters. Four date-time values
 * (CreatedDate, ModifiedDate, TaskStart, TimeStamp) are held as ISO text: their setters format a
 * Date through DateUtils.formatIso and their getters parse it back with
 * DateUtils.parseIsoDateTime, so the XML carries exactly the stored string. Every element is
 * optional, so a field missing from the input keeps its initializer, and strict = false lets
 * unknown elements be skipped when reading.
 */
package com.pelnenor.ncheck.dataService.bo;

import com.pelnenor.ncheck.dataService.bo.util.EventLogType;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "EventLog", strict = false)
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = { "Address", "Alt", "AttendantId", "ChangedFrom", "CreatedDate", "CustomerId", "Description", "DeviceId", "EventId", "EventLogId", "Image", "IsDeleted", "Lat", "LogType", "Lon", "ModifiedDate",
"NextEventLogId", "OTEndInSeconds", "OTStartInSeconds", "PreviousEventLogId", "Status", "SystemId", "TaskEndInSeconds", "TaskId", "TaskStart", "TimeStamp", "UserId", "WorkTimeInSeconds" })
public class EventLog {
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Address;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Alt;
	
	// Starts at 1, so a log read from XML without an AttendantId element, or built without calling
	// setAttendantId, reports 1 rather than 0.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long AttendantId = 1;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long ChangedFrom;
	
	// Kept as text rather than Date so the XML value passes through unchanged, with getCreatedDate
	// and setCreatedDate converting at the edges.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")	 
	private String CreatedDate;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long CustomerId;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Description;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long DeviceId;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long EventId;
	
	// Starts at -1 and keeps that value until the XML supplies EventLogId or setEventLogId is
	// called.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long EventLogId = -1;	
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private byte[] Image;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private boolean IsDeleted;
	
	// Lat, Lon and Alt are held as strings here, unlike the float coordinates of GeoLocation.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Lat;
	
	// Read and written as a nested EventLogType element, and toString prints it through getValue.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private EventLogType LogType;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Lon;
	
	@Element(required = false)	
	@Namespace(reference = "NCheck.Core.Model")
	private String ModifiedDate;
	
	// NextEventLogId and PreviousEventLogId are plain numbers that nothing in this class resolves
	// or checks against EventLogId.
	@Element(required = false)	
	@Namespace(reference = "NCheck.Core.Model")
	private long NextEventLogId;
	
	@Element(required = false)	
	@Namespace(reference = "NCheck.Core.Model")
	private long OTEndInSeconds;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long OTStartInSeconds;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long PreviousEventLogId;
	
	// Status is a bare int here, while EventLogWithStatus pairs an EventLog with a
	// TaskInstanceStatus instead.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private int Status;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String SystemId;
	
	@Element(required = false)	
	@Namespace(reference = "NCheck.Core.Model")
	private long TaskEndInSeconds;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long TaskId;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String TaskStart;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")	
	private String TimeStamp;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long UserId;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long WorkTimeInSeconds;
	
	public String getAddress() {
		return Address;
	}

	public String getAlt() {
		return Alt;
	}

	public long getAttendantId() {
		return AttendantId;
	}

	public long getChangedFrom() {
		return ChangedFrom;
	}

	// Parses the stored CreatedDate text through DateUtils on every call, so what a missing or
	// malformed value yields is decided by parseIsoDateTime.
	public Date getCreatedDate() {
		return DateUtils.parseIsoDateTime(CreatedDate);
	}

	public long getCustomerId() {
		return CustomerId;
	}

	public String getDescription() {
		return Description;
	}

	public long getDeviceId() {
		return DeviceId;
	}

	public long getEventId() {
		return EventId;
	}

	public long getEventLogId() {
		return EventLogId;
	}

	public byte[] getImage() {
		return Image;
	}

	public String getLat() {
		return Lat;
	}

	public EventLogType getLogType() {
		return LogType;
	}

	public String getLon() {
		return Lon;
	}

	public Date getModifiedDate() {
		return DateUtils.parseIsoDateTime(ModifiedDate);
	}

	public long getNextEventLogId() {
		return NextEventLogId;
	}

	public long getOTEndInSeconds() {
		return OTEndInSeconds;
	}

	public long getOTStartInSeconds() {
		return OTStartInSeconds;
	}

	public long getPreviousEventLogId() {
		return PreviousEventLogId;
	}

	public int getStatus() {
		return Status;
	}

	public String getSystemId() {
		return SystemId;
	}

	public long getTaskEndInSeconds() {
		return TaskEndInSeconds;
	}

	public long getTaskId() {
		return TaskId;
	}

	public Date getTaskStart() {
		return DateUtils.parseIsoDateTime(TaskStart);
	}

	public Date getTimeStamp() {
		return DateUtils.parseIsoDateTime(TimeStamp);
	}

	public long getUserId() {
		return UserId;
	}

	public long getWorkTimeInSeconds() {
		return WorkTimeInSeconds;
	}

	// isDeleted and isIsDeleted both return IsDeleted, so callers may use either name.
	public boolean isDeleted() {
		return IsDeleted;
	}

	public boolean isIsDeleted() {
		return IsDeleted;
	}

	public void setAddress(String value) {
		Address = value;
	}

	public void setAlt(String value) {
		Alt = value;
	}

	public void setAttendantId(long value) {
		AttendantId = value;
	}

	public void setChangedFrom(long value) {
		ChangedFrom = value;
	}

	// Stores the Date as ISO text from DateUtils.formatIso, and getCreatedDate parses that same
	// text back.
	public void setCreatedDate(Date value) {
		CreatedDate = DateUtils.formatIso(value);
	}

	public void setCustomerId(long value) {
		CustomerId = value;
	}

	public void setDescription(String value) {
		Description = value;
	}

	public void setDeviceId(long value) {
		DeviceId = value;
	}

	public void setEventId(long value) {
		EventId = value;
	}

	public void setEventLogId(long value) {
		EventLogId = value;
	}

	public void setImage(byte[] value) {
		Image = value;
	}

	public void setIsDeleted(boolean value) {
		IsDeleted = value;
	}

	public void setLat(String value) {
		Lat = value;
	}

	public void setLogType(EventLogType value) {
		LogType = value;
	}

	public void setLon(String value) {
		Lon = value;
	}

	public void setModifiedDate(Date value) {
		ModifiedDate = DateUtils.formatIso(value);
	}

	public void setNextEventLogId(long value) {
		NextEventLogId = value;
	}

	public void setOTEndInSeconds(long value) {
		OTEndInSeconds = value;
	}

	public void setOTStartInSeconds(long value) {
		OTStartInSeconds = value;
	}

	public void setPreviousEventLogId(long value) {
		PreviousEventLogId = value;
	}

	public void setStatus(int value) {
		Status = value;
	}

	public void setSystemId(String value) {
		SystemId = value;
	}

	public void setTaskEndInSeconds(long value) {
		TaskEndInSeconds = value;
	}

	public void setTaskId(long value) {
		TaskId = value;
	}

	public void setTaskStart(Date value) {
		TaskStart = DateUtils.formatIso(value);
	}

	public void setTimeStamp(Date value) {
		TimeStamp = DateUtils.formatIso(value);
	}

	public void setUserId(long value) {
		UserId = value;
	}

	public void setWorkTimeInSeconds(long value) {
		WorkTimeInSeconds = value;
	}

	@Override
	public String toString() {
		// Builds a one-line summary of identifiers and status. The date fields appear as their raw
		// ISO text, and LogType goes in through getValue, with a null LogType passed as null so %d
		// prints the word null. Address, coordinates, image and the in-seconds fields are left
		// out.
		return String.format("EventLogId: %d,  SystemId: %s, AttendentId: %d, UserId: %d, EventId: %d, " +
				"DeviceId: %d, Description: %s, CustomerId: %d, CreatedDate: %s, ModifiedDate: %s, " +
				"TaskId: %d, TimeStamp: %s, LogType: %d, IsDeleted: %b, ChangedFrom: %d, Status: %d, " +
				" PreviousEventLogId: %d",
				EventLogId, SystemId, AttendantId, UserId, EventId, DeviceId,
				Description, CustomerId, CreatedDate, ModifiedDate, TaskId,
				TimeStamp, LogType == null ? null : LogType.getValue(), IsDeleted, ChangedFrom, Status,
				PreviousEventLogId);
	}

}
