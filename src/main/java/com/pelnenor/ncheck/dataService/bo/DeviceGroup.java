/*
 * Maps a device group record to and from XML with Simple XML under the NCheck.Core.Model namespace
 * reference. Unlike the device mapping, most elements here are required: reading fails when
 * CreatedDate, CustomerId, DeviceGroupId or any LongField element is missing. Description,
 * ModifiedDate and the StringField elements may be absent. Dates are kept as text and converted by
 * DateUtils in the getters and setters.
 */
package com.pelnenor.ncheck.dataService.bo;

import com.pelnenor.ncheck.dataService.bo.internal.NCheckCustomerwiseEntity;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Namespace(reference = "NCheck.Core.Model")
@Root(name = "DeviceGroup", strict = false)
@Order(elements = { "SystemId", "CreatedDate", "CustomerId", "Description", "DeviceGroupId", "LongField1", "LongField2", "LongField3", "LongField4", "LongField5", "ModifiedDate", "StringField1", "StringField2", "StringField3", "StringField4", "StringField5" })
public class DeviceGroup extends NCheckCustomerwiseEntity {
	// A document without CreatedDate is rejected on read, so a group parsed from XML always has
	// this text set, though its format is only checked when getCreatedDate parses it.
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private String CreatedDate;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private long CustomerId;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Description;
	// As a primitive, this is 0 on a freshly built group until setDeviceGroupId is called.
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private long DeviceGroupId;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private long LongField1;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private long LongField2;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private long LongField3;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private long LongField4;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private long LongField5;
	// A group read without ModifiedDate keeps null here, and getModifiedDate passes that null to
	// DateUtils.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String ModifiedDate;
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

	// Builds a new Date from the stored text on each call, so changing the returned Date does not
	// alter the group.
	public Date getCreatedDate() {
		return DateUtils.parseIsoDateTime(CreatedDate);
	}

	public long getCustomerId() {
		return CustomerId;
	}

	public String getDescription() {
		return Description;
	}

	public long getDeviceGroupId() {
		return DeviceGroupId;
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

	public void setCreatedDate(Date CreatedDate) {
		this.CreatedDate = DateUtils.formatIso(CreatedDate);
	}

	public void setCustomerId(long CustomerId) {
		this.CustomerId = CustomerId;
	}

	public void setDescription(String Description) {
		this.Description = Description;
	}

	public void setDeviceGroupId(long DeviceGroupId) {
		this.DeviceGroupId = DeviceGroupId;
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

	// Stores the formatted text immediately; the Date argument itself is not kept.
	public void setModifiedDate(Date ModifiedDate) {
		this.ModifiedDate = DateUtils.formatIso(ModifiedDate);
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

}
