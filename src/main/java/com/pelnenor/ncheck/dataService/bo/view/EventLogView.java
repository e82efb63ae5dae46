/*
 * Adds device and user display data and a task instance status to an event log, for XML exchange
 * through the Simple framework. Every added field is optional on reading, so a log without them
 * still loads and leaves those fields null. Accessors are defined here only for the status and the
 * user name.
 */
package com.pelnenor.ncheck.dataService.bo.view;

import com.pelnenor.ncheck.dataService.bo.EventLog;
import com.pelnenor.ncheck.dataService.bo.util.TaskInstanceStatus;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Order places the five added elements after the inherited ones on writing, and strict = false
 * ignores unknown elements on reading.
 */
@Root(name = "EventLogView", strict = false)
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = {"Address", "AttendantId", "ChangedFrom", "CreatedDate", "CustomerId",
    "Description", "DeviceId", "EventId", "EventLogId", "Image", "IsDeleted", "Lat",
    "LogType", "Lon", "ModifiedDate", "NextEventLogId", "OTEndInSeconds", "OTStartInSeconds",
    "PreviousEventLogId", "Status", "SystemId", "TaskEndInSeconds", "TaskId", "TaskStart",
    "TimeStamp", "UserId", "WorkTimeInSeconds", "DeviceDescription", "EmployeeId", "LoginName",
    "TaskInstanceStatus", "UserName"})
public class EventLogView extends EventLog {

    // <editor-fold defaultstate="collapsed" desc="Fields">
    @Element(name = "DeviceDescription", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String DeviceDescription;
    @Element(name = "EmployeeId", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String EmployeeId;
    @Element(name = "LoginName", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String LoginName;
    @Element(name = "TaskInstanceStatus", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private TaskInstanceStatus TaskInstanceStatus;
    @Element(name = "UserName", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String UserName;
    // </editor-fold>

    public EventLogView() {
    }

    public TaskInstanceStatus getTaskInstanceStatus() {
        return TaskInstanceStatus;
    }

    public String getUserName() {
        return UserName;
    }

    public void setTaskInstanceStatus(TaskInstanceStatus taskInstanceStatus) {
        this.TaskInstanceStatus = taskInstanceStatus;
    }

    public void setUserName(String userName) {
        this.UserName = userName;
    }

    // Prints only the user name, so logs of the same user look alike in output; a missing name
    // prints as "null".
    @Override
    public String toString() {
        return "UserName: " + this.UserName;
    }
}
