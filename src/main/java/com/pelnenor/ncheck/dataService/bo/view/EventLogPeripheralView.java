/*
 * Extends an event log with the peripheral behind it (its capability, id and name) and an event
 * description, all bound to XML through the Simple framework. The class is package-private, so
 * only code in this package can create or read it directly. Each added field is reached through a
 * plain getter and setter pair.
 */
package com.pelnenor.ncheck.dataService.bo.view;

import com.pelnenor.ncheck.dataService.bo.EventLog;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Unknown elements are skipped on reading because strict is false, and Order gives the sequence of
 * inherited and added elements on writing.
 */
@Root(name = "EventLogPeripheralView", strict = false)
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = {"Address", "AttendantId", "Capability", "ChangedFrom", "CreatedDate",
        "CustomerId", "Description", "DeviceId", "EventDescription", "EventId", "EventLogId",
        "Image", "IsDeleted", "LocationId", "LogType", "ModifiedDate", "PeripheralId", "PeripheralName",
        "PreviousEventLogId", "Status", "SystemId", "TaskId", "TimeStamp", "UserId"})
class EventLogPeripheralView extends EventLog {

    // <editor-fold defaultstate="collapsed" desc="Fields">
    @Element(name = "Capability")
    @Namespace(reference = "NCheck.Core.Model")
    private IdentificationType Capability;
    // None of the four added fields has required = false, so each must appear in incoming XML or
    // reading fails.
    @Element(name = "EventDescription")
    @Namespace(reference = "NCheck.Core.Model")
    private String EventDescription;
    @Element(name = "PeripheralId")
    @Namespace(reference = "NCheck.Core.Model")
    private String PeripheralId;
    @Element(name = "PeripheralName")
    @Namespace(reference = "NCheck.Core.Model")
    private String PeripheralName;
    // </editor-fold>

    public EventLogPeripheralView() {
    }

    public IdentificationType getCapability() {
        return Capability;
    }

    public String getEventDescription() {
        return EventDescription;
    }

    public String getPeripheralId() {
        return PeripheralId;
    }

    public String getPeripheralName() {
        return PeripheralName;
    }

    // The setters store the reference they are given without checks, so a null here is written out
    // as a missing value.
    public void setCapability(IdentificationType Capability) {
        this.Capability = Capability;
    }

    public void setEventDescription(String EventDescription) {
        this.EventDescription = EventDescription;
    }

    public void setPeripheralId(String PeripheralId) {
        this.PeripheralId = PeripheralId;
    }

    public void setPeripheralName(String PeripheralName) {
        this.PeripheralName = PeripheralName;
    }

}
