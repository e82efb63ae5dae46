/*
 * Holds a plain description of an event raised on a device: its id and text, the device's id, name
 * and description, a location and a peripheral hardware id, with only getters and setters and no
 * XML annotations.
 */
package com.pelnenor.ncheck.dataService.bo;

public class UserEvent {
	 /**
	  * These fields carry no serialization annotations, unlike the sibling entity types, so their
	  * values come only through the setters below.
	  */
	 private String DeviceDescription;
	 private long DeviceId; 
	 private String DeviceName;
	 private String EventDescrition; 
	 /**
	  * The event id is an int while the device id is a long, so the two ranges differ.
	  */
	 private int EventId;
	 private String Location;
	 private String PeripheralHardwareId; 
	 
 
	public String getDeviceDescription() {
		return DeviceDescription;
	}

	public long getDeviceId() {
		return DeviceId;
	}

	public String getDeviceName() {
		return DeviceName;
	}

	public String getEventDescrition() {
		return EventDescrition;
	}

	public int getEventId() {
		return EventId;
	}

	public String getLocation() {
		return Location;
	}

	public String getPeripheralHardwareId() {
		return PeripheralHardwareId;
	}

	public void setDeviceDescription(String deviceDescription) {
		DeviceDescription = deviceDescription;
	}

	public void setDeviceId(long deviceId) {
		DeviceId = deviceId;
	}

	public void setDeviceName(String deviceName) {
		DeviceName = deviceName;
	}

	public void setEventDescrition(String eventDescrition) {
		EventDescrition = eventDescrition;
	}

	public void setEventId(int eventId) {
		EventId = eventId;
	}

	public void setLocation(String location) {
		Location = location;
	}

	public void setPeripheralHardwareId(String peripheralHardwareId) {
		PeripheralHardwareId = peripheralHardwareId;
	}

}
