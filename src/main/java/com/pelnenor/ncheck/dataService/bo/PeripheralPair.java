/*
 * Maps an XML element in the NCheck.Core.Model namespace that holds from and to device IDs, from
 * and to peripheral names, and a direction. All nine elements are required, so Simple XML fails to
 * read a document missing one or to write a null one; strict=false only skips unknown elements.
 * Unlike in Peripheral and Session, CreatedDate and ModifiedDate stay raw strings with no
 * DateUtils conversion.
 */
package com.pelnenor.ncheck.dataService.bo;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * The XML root is named DevicePair, not after the class, so documents must use that element name.
 */
@Root(name = "DevicePair", strict = false)
@Order(elements = { "CreatedDate", "DeviceId", "Direction", "FromDeviceId", "FromPeripheralName", "ModifiedDate", "PeripheralPairId", "ToDeviceId", "ToPeripheralName" })
@Namespace(reference = "NCheck.Core.Model")
public class PeripheralPair {

	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private String CreatedDate;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private long DeviceId;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private PairDirection Direction;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private long FromDeviceId;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private String FromPeripheralName;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private String ModifiedDate;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private long PeripheralPairId;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private long ToDeviceId;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private String ToPeripheralName;

	// Carries only the two peripheral names, under FROM and TO; under org.json a null name leaves
	// its key out.
	public static JSONObject getJson(PeripheralPair _peripheralPair) throws JSONException {
		JSONObject _jso = new JSONObject();
		_jso.put("FROM", _peripheralPair.getFromPeripheralName());
		_jso.put("TO", _peripheralPair.getToPeripheralName());
		return _jso;
	}

	// Rebuilds only the names and throws JSONException if FROM or TO is missing. The IDs stay 0
	// and Direction and both dates stay null, so the result cannot be written as XML until those
	// required objects are set.
	public static PeripheralPair getPeripheralPair(JSONObject _jso) throws JSONException {
		PeripheralPair _peripheral = new PeripheralPair();
		_peripheral.setFromPeripheralName(_jso.getString("FROM"));
		_peripheral.setToPeripheralName(_jso.getString("TO"));
		return _peripheral;
	}

	public String getCreatedDate() {
		return CreatedDate;
	}

	public long getDeviceId() {
		return DeviceId;
	}

	public PairDirection getDirection() {
		return Direction;
	}

	public long getFromDeviceId() {
		return FromDeviceId;
	}

	public String getFromPeripheralName() {
		return FromPeripheralName;
	}

	public String getModifiedDate() {
		return ModifiedDate;
	}

	public long getPeripheralPairId() {
		return PeripheralPairId;
	}

	public long getToDeviceId() {
		return ToDeviceId;
	}

	public String getToPeripheralName() {
		return ToPeripheralName;
	}

	public void setCreatedDate(String createdDate) {
		CreatedDate = createdDate;
	}

	public void setDeviceId(long deviceId) {
		DeviceId = deviceId;
	}

	public void setDirection(PairDirection direction) {
		Direction = direction;
	}

	public void setFromDeviceId(long fromDeviceId) {
		FromDeviceId = fromDeviceId;
	}

	public void setFromPeripheralName(String fromPeripheralName) {
		FromPeripheralName = fromPeripheralName;
	}

	public void setModifiedDate(String modifiedDate) {
		ModifiedDate = modifiedDate;
	}

	public void setPeripheralPairId(long peripheralPairId) {
		PeripheralPairId = peripheralPairId;
	}

	public void setToDeviceId(long toDeviceId) {
		ToDeviceId = toDeviceId;
	}

	public void setToPeripheralName(String toPeripheralName) {
		ToPeripheralName = toPeripheralName;
	}

}
