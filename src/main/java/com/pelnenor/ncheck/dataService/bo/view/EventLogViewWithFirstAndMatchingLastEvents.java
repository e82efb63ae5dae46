/*
 * Holds one flat record for XML binding through the Simple framework: ids, created dates and
 * timestamps for a first event and a last event side by side, together with user, task, customer,
 * department, device and attendant ids and second-based timing values. It extends nothing and
 * marks every field optional, so an absent number reads as 0 and absent text or object values read
 * as null. Its five date fields are kept as ISO strings: each setter formats a Date with
 * DateUtils.formatIso, and each getter parses the string again with DateUtils.parseIsoDateTime.
 * UserEventView holds lists of these records.
 */
package com.pelnenor.ncheck.dataService.bo.view;

import com.pelnenor.ncheck.dataService.bo.util.EventLogType;
import com.pelnenor.ncheck.dataService.bo.util.TaskInstanceStatus;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * With strict = false, unknown elements are skipped on reading; unlike the other views, this class
 * has no Order annotation fixing its element sequence.
 */
@Root(name = "EventLogViewWithFirstAndMatchingLastEvents", strict = false)
@Namespace(reference = "NCheck.Core.Model")
public class EventLogViewWithFirstAndMatchingLastEvents {

    //<editor-fold defaultstate="collapsed" desc="Class instance variables">
    @Element(name = "AttendantId", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long AttendantId;
    /**
     * Every field below also has required = false, so a partial record reads without error and
     * keeps Java defaults for whatever is missing.
     */
    @Element(name = "CustomerId", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long CustomerId;
    @Element(name = "DepartmentId", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long DepartmentId;
    @Element(name = "Description", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String Description;
    @Element(name = "DeviceId", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long DeviceId;
    @Element(name = "EmployeeId", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String EmployeeId;
    /**
     * Held as ISO text instead of a Date so the serializer writes a plain string; convert it only
     * through the Date accessors below.
     */
    @Element(name = "FirstEventCreatedDate", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String FirstEventCreatedDate;
    /**
     * Each First* field has a Last* counterpart further down, and the two members of each pair are
     * stored, read and written the same way.
     */
    @Element(name = "FirstEventId", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long FirstEventId;
    @Element(name = "FirstEventLogId", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long FirstEventLogId;
    @Element(name = "FirstEventTimeStamp", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String FirstEventTimeStamp;
    @Element(name = "LastEventCreatedDate", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String LastEventCreatedDate;
    @Element(name = "LastEventId", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long LastEventId;
    @Element(name = "LastEventLogId", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long LastEventLogId;
    @Element(name = "LastEventTimeStamp", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String LastEventTimeStamp;
    /**
     * LogType and TaskInstanceStatus hold object types, so unlike the long fields they stay null
     * rather than 0 when their element is absent.
     */
    @Element(name = "LogType", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private EventLogType LogType;
    @Element(name = "ModifiedDate", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String ModifiedDate;
    /**
     * The *InSeconds fields and WorkTimeInSeconds hold plain long values; a missing element leaves
     * 0, which cannot be told apart from a real zero.
     */
    @Element(name = "OTEndInSeconds", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long OTEndInSeconds;
    @Element(name = "OTStartInSeconds", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long OTStartInSeconds;
    @Element(name = "TaskEndInSeconds", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long TaskEndInSeconds;
    @Element(name = "TaskId", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long TaskId;
    @Element(name = "TaskInstanceStatus", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private TaskInstanceStatus TaskInstanceStatus;
    @Element(name = "TaskStartInSeconds", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long TaskStartInSeconds;
    @Element(name = "UserId", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long UserId;
    @Element(name = "UserName", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String UserName;
    @Element(name = "WorkTimeInSeconds", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long WorkTimeInSeconds;
    //</editor-fold>

    public EventLogViewWithFirstAndMatchingLastEvents() {
    }

    //<editor-fold defaultstate="collapsed" desc="Getters and Setters">
    public long getAttendantId() {
        return AttendantId;
    }

    public long getCustomerId() {
        return CustomerId;
    }

    public long getDepartmentId() {
        return DepartmentId;
    }

    public String getDescription() {
        return Description;
    }

    public long getDeviceId() {
        return DeviceId;
    }

    public String getEmployeeId() {
        return EmployeeId;
    }

    /**
     * Parses the stored text on every call instead of caching a Date, so each call does a fresh
     * conversion through DateUtils.
     */
    public Date getFirstEventCreatedDate() {
        return DateUtils.parseIsoDateTime(FirstEventCreatedDate);
    }

    public long getFirstEventId() {
        return FirstEventId;
    }

    public long getFirstEventLogId() {
        return FirstEventLogId;
    }

    public Date getFirstEventTimeStamp() {
        return DateUtils.parseIsoDateTime(FirstEventTimeStamp);
    }

    public Date getLastEventCreatedDate() {
        return DateUtils.parseIsoDateTime(LastEventCreatedDate);
    }

    public long getLastEventId() {
        return LastEventId;
    }

    public long getLastEventLogId() {
        return LastEventLogId;
    }

    public Date getLastEventTimeStamp() {
        return DateUtils.parseIsoDateTime(LastEventTimeStamp);
    }

    public EventLogType getLogType() {
        return LogType;
    }

    /**
     * ModifiedDate follows the same string-backed pattern as the four event dates.
     */
    public Date getModifiedDate() {
        return DateUtils.parseIsoDateTime(ModifiedDate);
    }

    public long getOTEndInSeconds() {
        return OTEndInSeconds;
    }

    public long getOTStartInSeconds() {
        return OTStartInSeconds;
    }

    public long getTaskEndInSeconds() {
        return TaskEndInSeconds;
    }

    public long getTaskId() {
        return TaskId;
    }

    public TaskInstanceStatus getTaskInstanceStatus() {
        return TaskInstanceStatus;
    }

    public long getTaskStartInSeconds() {
        return TaskStartInSeconds;
    }

    public long getUserId() {
        return UserId;
    }

    public String getUserName() {
        return UserName;
    }

    public long getWorkTimeInSeconds() {
        return WorkTimeInSeconds;
    }

    public void setAttendantId(long attendantId) {
        this.AttendantId = attendantId;
    }

    public void setCustomerId(long customerId) {
        this.CustomerId = customerId;
    }

    public void setDepartmentId(long departmentId) {
        this.DepartmentId = departmentId;
    }

    public void setDescription(String description) {
        this.Description = description;
    }

    public void setDeviceId(long deviceId) {
        this.DeviceId = deviceId;
    }

    public void setEmployeeId(String employeeId) {
        this.EmployeeId = employeeId;
    }

    /**
     * Formats the Date with DateUtils.formatIso before storing it, and getFirstEventCreatedDate
     * parses it back, so a value set here goes through one format and one parse before it is read.
     */
    public void setFirstEventCreatedDate(Date firstEventCreatedDate) {
        this.FirstEventCreatedDate = DateUtils.formatIso(firstEventCreatedDate);
    }

    public void setFirstEventId(long firstEventId) {
        this.FirstEventId = firstEventId;
    }

    public void setFirstEventLogId(long firstEventLogId) {
        this.FirstEventLogId = firstEventLogId;
    }

    public void setFirstEventTimeStamp(Date firstEventTimeStamp) {
        this.FirstEventTimeStamp = DateUtils.formatIso(firstEventTimeStamp);
    }

    public void setLastEventCreatedDate(Date lastEventCreatedDate) {
        this.LastEventCreatedDate = DateUtils.formatIso(lastEventCreatedDate);
    }

    public void setLastEventId(long lastEventId) {
        this.LastEventId = lastEventId;
    }

    public void setLastEventLogId(long lastEventLogId) {
        this.LastEventLogId = lastEventLogId;
    }

    public void setLastEventTimeStamp(Date lastEventTimeStamp) {
        this.LastEventTimeStamp = DateUtils.formatIso(lastEventTimeStamp);
    }

    public void setLogType(EventLogType logType) {
        this.LogType = logType;
    }

    /**
     * Like the other date setters, this stores only text, so any part of the Date that the ISO
     * format leaves out is lost when the value is read back.
     */
    public void setModifiedDate(Date modifiedDate) {
        this.ModifiedDate = DateUtils.formatIso(modifiedDate);
    }

    public void setOTEndInSeconds(long OTEndInSeconds) {
        this.OTEndInSeconds = OTEndInSeconds;
    }

    public void setOTStartInSeconds(long OTStartInSeconds) {
        this.OTStartInSeconds = OTStartInSeconds;
    }

    /**
     * The parameter name differs from the field, but the value goes into TaskEndInSeconds
     * unchanged, with no conversion of units.
     */
    public void setTaskEndInSeconds(long taskEnd) {
        this.TaskEndInSeconds = taskEnd;
    }

    public void setTaskId(long taskId) {
        this.TaskId = taskId;
    }

    public void setTaskInstanceStatus(TaskInstanceStatus taskInstanceStatus) {
        this.TaskInstanceStatus = taskInstanceStatus;
    }

    /**
     * The value is stored in TaskStartInSeconds unchanged, in the same way as setTaskEndInSeconds.
     */
    public void setTaskStartInSeconds(long taskStart) {
        this.TaskStartInSeconds = taskStart;
    }

    /**
     * UserId is a plain field of this record; it is not linked to any User object.
     */
    public void setUserId(long userId) {
        this.UserId = userId;
    }

    public void setUserName(String userName) {
        this.UserName = userName;
    }

    public void setWorkTimeInSeconds(long workTimeInSeconds) {
        this.WorkTimeInSeconds = workTimeInSeconds;
    }
    //</editor-fold>

}
