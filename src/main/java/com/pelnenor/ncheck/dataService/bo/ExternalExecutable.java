/*
 * Maps an external-executable entry to and from XML whose root element is named CustomerSettings
 * in the NCheck.Core.Model namespace, using Simple XML field annotations. Every element is
 * optional, unknown elements are ignored when reading, and @Order fixes the output sequence by
 * field name. The accessors only read and write fields, with no conversion or checking of any
 * value.
 */
package com.pelnenor.ncheck.dataService.bo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * The root name differs from the class name, so the XML must use CustomerSettings for this type to
 * be read or written.
 */
@Root(name = "CustomerSettings", strict = false)
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = { "ClientCode", "CustomerId", "Description", "EventArgs", "EventDescription",
		"EventId", "EventIds", "ExecutablePath", "Id", "LastUpdatedTime", "PeripheralDescription",
		"PeripheralId", "TaskId"})
public class ExternalExecutable {

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String ClientCode;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long CustomerId;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Description;
	
	// A Boolean wrapper rather than boolean, so an absent EventArgs element leaves it null and
	// getEventArgs can return null, and unboxing that result would throw.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private Boolean EventArgs;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String EventDescription;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long EventId;
	
	// EventIds is free text beside the single EventId, and this class neither parses nor splits
	// it.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String EventIds;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String ExecutablePath;
	
	// Id and the other long fields stay 0 when their element is absent.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long Id;
	
	// LastUpdatedTime stays raw text with no date parsing, unlike the date fields of EventLog.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String LastUpdatedTime;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String PeripheralDescription;
	
	// PeripheralId and TaskId are plain numbers that nothing here resolves.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long PeripheralId;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long TaskId;
	
	public String getClientCode() {
		return ClientCode;
	}
	public long getCustomerId() {
		return CustomerId;
	}
	public String getDescription() {
		return Description;
	}
	public Boolean getEventArgs() {
		return EventArgs;
	}
	public String getEventDescription() {
		return EventDescription;
	}
	public long getEventId() {
		return EventId;
	}
	public String getEventIds() {
		return EventIds;
	}
	public String getExecutablePath() {
		return ExecutablePath;
	}
	public long getId() {
		return Id;
	}
	public String getLastUpdatedTime() {
		return LastUpdatedTime;
	}
	public String getPeripheralDescription() {
		return PeripheralDescription;
	}
	public long getPeripheralId() {
		return PeripheralId;
	}
	public long getTaskId() {
		return TaskId;
	}
	public void setClientCode(String clientCode) {
		ClientCode = clientCode;
	}
	public void setCustomerId(long customerId) {
		CustomerId = customerId;
	}
	public void setDescription(String description) {
		Description = description;
	}
	public void setEventArgs(Boolean eventArgs) {
		EventArgs = eventArgs;
	}
	public void setEventDescription(String eventDescription) {
		EventDescription = eventDescription;
	}
	public void setEventId(long eventId) {
		EventId = eventId;
	}
	public void setEventIds(String eventIds) {
		EventIds = eventIds;
	}
	public void setExecutablePath(String executablePath) {
		ExecutablePath = executablePath;
	}
	public void setId(long id) {
		Id = id;
	}
	public void setLastUpdatedTime(String lastUpdatedTime) {
		LastUpdatedTime = lastUpdatedTime;
	}
	public void setPeripheralDescription(String peripheralDescription) {
		PeripheralDescription = peripheralDescription;
	}
	public void setPeripheralId(long peripheralId) {
		PeripheralId = peripheralId;
	}
	public void setTaskId(long taskId) {
		TaskId = taskId;
	}
	
}
