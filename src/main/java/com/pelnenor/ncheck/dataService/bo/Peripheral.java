/*
 * Describes a peripheral as a Simple XML bean in the NCheck.Core.Model namespace, extending
 * NCheckCustomerwiseEntity, and converts part of it to and from a flat JSONObject. Every element
 * is optional on read, so absent primitives stay 0 or false and absent objects stay null. Dates
 * are stored as ISO strings and turned into Date objects through DateUtils in the getters and
 * setters. getJson and getPeripheral share the same eight keys, so the output of one can be fed to
 * the other, and fields outside those keys are not carried.
 */
package com.pelnenor.ncheck.dataService.bo;

import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.common.PeripheralStatus;
import com.pelnenor.ncheck.dataService.bo.internal.NCheckCustomerwiseEntity;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "Peripheral", strict = false)
@Order(elements = { "SystemId", "BaudRate", "Capability", "Code", "ConnectedDate", "CommInterface", "CurrentMediaFormatId", "DataBits", "Disabled", "HardwareId",
		"IsMirrored", "ModifiedDate", "Name", "Parity", "PeripheralId", "RegisteredDate", "Status", "StopBits" })
@Namespace(reference = "NCheck.Core.Model")
public class Peripheral extends NCheckCustomerwiseEntity {
	// BaudRate, CommInterface, DataBits, IsMirrored, Parity and StopBits have no accessors in this
	// class, so Simple XML reaches them through the fields directly.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long BaudRate;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private IdentificationType Capability;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Code;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String ConnectedDate;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private CommunicationType CommInterface;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long CurrentMediaFormatId;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long DataBits;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private boolean Disabled;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String HardwareId;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private boolean IsMirrored;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String ModifiedDate;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Name;
	// The field has the same name as its enum type, and Java tells the two apart by context.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private Parity Parity;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long PeripheralId;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String RegisteredDate;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private PeripheralStatus Status;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private StopBits StopBits;

	// Capability and Status must be non-null, because getValue is called on each of them.
	// ModifiedDate goes out as epoch milliseconds from getTime. Under org.json, a null Code,
	// HardwareId or Name leaves that key out, and getPeripheral would then throw JSONException for
	// it.
	public static JSONObject getJson(Peripheral _peripheral) throws JSONException {
		JSONObject _jso = new JSONObject();
		_jso.put("ID_TYPE", _peripheral.getCapability().getValue());
		_jso.put("CODE", _peripheral.getCode());
		_jso.put("DISABLED", _peripheral.isDisabled());
		_jso.put("HARDWARE_ID", _peripheral.getHardwareId());
		_jso.put("PERIPHERAL_ID", _peripheral.getPeripheralId());
		_jso.put("STATUS", _peripheral.getStatus().getValue());
		_jso.put("NAME", _peripheral.getName());
		_jso.put("MODIFIED_DATE", _peripheral.getModifiedDate().getTime());
		return _jso;
	}

	// Each get call throws JSONException when its key is missing or its value cannot be converted.
	// ID_TYPE and STATUS are turned back into enums through their getEnumValue lookups. The
	// MODIFIED_DATE milliseconds become a Date, which setModifiedDate stores as an ISO string.
	// Fields not in the JSON keep their defaults, for example BaudRate 0 and ConnectedDate null.
	public static Peripheral getPeripheral(JSONObject _jso) throws JSONException {
		Peripheral _peripheral = new Peripheral();
		_peripheral.setCapability(IdentificationType.getEnumValue(_jso.getInt("ID_TYPE")));
		_peripheral.setCode(_jso.getString("CODE"));
		_peripheral.setDisabled(_jso.getBoolean("DISABLED"));
		_peripheral.setHardwareId(_jso.getString("HARDWARE_ID"));
		_peripheral.setPeripheralId(_jso.getLong("PERIPHERAL_ID"));
		_peripheral.setStatus(PeripheralStatus.getEnumValue(_jso.getInt("STATUS")));
		_peripheral.setName(_jso.getString("NAME"));
		_peripheral.setModifiedDate(new Date(_jso.getLong("MODIFIED_DATE")));
		return _peripheral;
	}

	// Equality rests only on HardwareId, compared ignoring case, so peripherals with IDs "ab12"
	// and "AB12" are equal even when their PeripheralId or Name differ.
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		} else if (!(o instanceof Peripheral)) {
			return false;
		} else {
			// Two null hardware IDs are equal; a null ID never equals a non-null one.
			String _otherId = ((Peripheral) o).getHardwareId();
			return _otherId == null ? HardwareId == null : _otherId.equalsIgnoreCase(HardwareId);
		}
	}

	public final IdentificationType getCapability() {
		return Capability;
	}

	public final String getCode() {
		return Code;
	}

	// Returns null for an unset ConnectedDate without calling the parser. getModifiedDate and
	// getRegisteredDate pass their stored string to DateUtils as it is.
	public final Date getConnectedDate() {
		return ConnectedDate != null ? DateUtils.parseIsoDateTime(ConnectedDate) : null;
	}

	public final long getCurrentMediaFormatId() {
		return CurrentMediaFormatId;
	}

	public final String getHardwareId() {
		return HardwareId;
	}

	public Date getModifiedDate() {
		return DateUtils.parseIsoDateTime(ModifiedDate);
	}

	public final String getName() {
		return Name;
	}

	public final long getPeripheralId() {
		return PeripheralId;
	}

	public final Date getRegisteredDate() {
		return DateUtils.parseIsoDateTime(RegisteredDate);
	}

	public final PeripheralStatus getStatus() {
		return Status;
	}

	public final boolean isDisabled() {
		return Disabled;
	}

	public final void setCapability(IdentificationType _value) {
		Capability = _value;
	}

	public final void setCode(String _value) {
		Code = _value;
	}

	public final void setConnectedDate(Date _value) {
		ConnectedDate = DateUtils.formatIso(_value);
	}

	public final void setCurrentMediaFormatId(long _value) {
		CurrentMediaFormatId = _value;
	}

	public final void setDisabled(boolean _value) {
		Disabled = _value;
	}

	public final void setHardwareId(String _value) {
		HardwareId = _value;
	}

	public void setModifiedDate(Date _modifiedDate) {
		ModifiedDate = DateUtils.formatIso(_modifiedDate);
	}

	public final void setName(String _value) {
		Name = _value;
	}

	public final void setPeripheralId(long _value) {
		PeripheralId = _value;
	}

	public final void setRegisteredDate(Date _value) {
		RegisteredDate = DateUtils.formatIso(_value);
	}

	public final void setStatus(PeripheralStatus _value) {
		Status = _value;
	}

	// Status is rendered by string concatenation, which prints "null" when it is unset.
	@Override
	public String toString() {
		return ("Code: " + Code + " Status: " + Status);
	}
}
