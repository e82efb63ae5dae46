/*
 * Maps a device record to and from XML with the Simple XML framework, with every element qualified
 * by the NCheck.Core.Model namespace reference. Each field is one optional element. The date
 * fields are held as text: DateUtils turns them into Date objects on each get and back into text
 * on each set, so the XML carries the text form. Unknown elements in incoming XML are skipped
 * because the root is not strict, and @Order fixes the sequence of elements when an instance is
 * written.
 */
package com.pelnenor.ncheck.dataService.bo;

import com.pelnenor.ncheck.dataService.bo.internal.NCheckCustomerwiseEntity;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "Device", strict = false)
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = { "SystemId", "Alt", "CreatedDate", "CustomerId", "Description", "DeviceCode", "DeviceId", "DeviceType", "IsConnected", "Lat", "Lon", "LongField1", "LongField2", "LongField3", "LongField4", "LongField5", "ModifiedDate", "Status", "StringField1", "StringField2", "StringField3", "StringField4", "StringField5" })
public class Device extends NCheckCustomerwiseEntity {

	// Alt, Lat and Lon are kept as raw text, and their getters hand back the string unparsed, so
	// any numeric use needs its own conversion.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Alt;
	// Reading XML fills this text directly, so it holds whatever the sender wrote; it is only
	// checked when getCreatedDate parses it.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String CreatedDate;
	// Every element is optional, so a missing CustomerId, DeviceId or LongField element leaves the
	// primitive at 0, and a missing IsConnected leaves false; absence cannot be told from a sent
	// zero or false.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long CustomerId;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Description;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String DeviceCode;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long DeviceId;
	// Left null when the element is absent, and the same holds for Status.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private com.pelnenor.ncheck.dataService.bo.common.DeviceType DeviceType;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private boolean IsConnected;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Lat;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Lon;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long LongField1;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long LongField2;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long LongField3;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long LongField4;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long LongField5;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String ModifiedDate;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private com.pelnenor.ncheck.dataService.bo.common.DeviceStatus Status;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String StringField1;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String StringField2;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String StringField3;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String StringField4;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String StringField5;

	public String getAlt() {
		return Alt;
	}

	// Parses the stored text on every call, so each call returns a new Date and changing it does
	// not alter the device; the result for absent or malformed text depends on
	// DateUtils.parseIsoDateTime.
	public Date getCreatedDate() {
		return DateUtils.parseIsoDateTime(CreatedDate);
	}

	public long getCustomerId() {
		return CustomerId;
	}

	public String getDescription() {
		return Description;
	}

	public String getDeviceCode() {
		return DeviceCode;
	}

	public long getDeviceId() {
		return DeviceId;
	}

	public com.pelnenor.ncheck.dataService.bo.common.DeviceType getDeviceType() {
		return DeviceType;
	}

	public String getLat() {
		return Lat;
	}

	public String getLon() {
		return Lon;
	}

	public long getLongField1() {
		return LongField1;
	}

	public long getLongField2() {
		return LongField2;
	}

	public long getLongField3() {
		return LongField3;
	}

	public long getLongField4() {
		return LongField4;
	}

	public long getLongField5() {
		return LongField5;
	}

	public Date getModifiedDate() {
		return DateUtils.parseIsoDateTime(ModifiedDate);
	}

	public com.pelnenor.ncheck.dataService.bo.common.DeviceStatus getStatus() {
		return Status;
	}

	public String getStringField1() {
		return StringField1;
	}

	public String getStringField2() {
		return StringField2;
	}

	public String getStringField3() {
		return StringField3;
	}

	public String getStringField4() {
		return StringField4;
	}

	public String getStringField5() {
		return StringField5;
	}

	// The XML element name IsConnected comes from the field, not from this getter or from
	// setIsConnected.
	public boolean isConnected() {
		return IsConnected;
	}

	public void setAlt(String Alt) {
		this.Alt = Alt;
	}

	// Converts the Date to text at once, so later changes to the passed Date do not reach this
	// object.
	public void setCreatedDate(Date CreatedDate) {
		this.CreatedDate = DateUtils.formatIso(CreatedDate);
	}

	public void setCustomerId(long CustomerId) {
		this.CustomerId = CustomerId;
	}

	public void setDescription(String Description) {
		this.Description = Description;
	}

	public void setDeviceCode(String DeviceCode) {
		this.DeviceCode = DeviceCode;
	}

	public void setDeviceId(long DeviceId) {
		this.DeviceId = DeviceId;
	}

	public void setDeviceType(
			com.pelnenor.ncheck.dataService.bo.common.DeviceType DeviceType) {
		this.DeviceType = DeviceType;
	}

	public void setIsConnected(boolean IsConnected) {
		this.IsConnected = IsConnected;
	}

	public void setLat(String Lat) {
		this.Lat = Lat;
	}

	public void setLon(String Lon) {
		this.Lon = Lon;
	}

	public void setLongField1(long LongField1) {
		this.LongField1 = LongField1;
	}

	public void setLongField2(long LongField2) {
		this.LongField2 = LongField2;
	}

	public void setLongField3(long LongField3) {
		this.LongField3 = LongField3;
	}

	public void setLongField4(long LongField4) {
		this.LongField4 = LongField4;
	}

	public void setLongField5(long LongField5) {
		this.LongField5 = LongField5;
	}

	public void setModifiedDate(Date ModifiedDate) {
		this.ModifiedDate = DateUtils.formatIso(ModifiedDate);
	}

	public void setStatus(
			com.pelnenor.ncheck.dataService.bo.common.DeviceStatus Status) {
		this.Status = Status;
	}

	public void setStringField1(String StringField1) {
		this.StringField1 = StringField1;
	}

	public void setStringField2(String StringField2) {
		this.StringField2 = StringField2;
	}

	public void setStringField3(String StringField3) {
		this.StringField3 = StringField3;
	}

	public void setStringField4(String StringField4) {
		this.StringField4 = StringField4;
	}

	public void setStringField5(String StringField5) {
		this.StringField5 = StringField5;
	}

	// Prints the raw stored date strings rather than parsed Dates, and a null field prints as
	// "null", e.g. "X 7 CreatedDate: null Modified Date: null" for a new device with code X and id
	// 7.
	@Override
	public String toString() {
		return DeviceCode + " " + DeviceId + " CreatedDate: " + CreatedDate
				+ " Modified Date: " + ModifiedDate;
	}

}
