/*
 * Represents one key/value setting scoped to a customer and to a device, peripheral or task by id,
 * mapped by Simple XML to a DbSettings element. Fields are plain values except LastUpdatedDate,
 * which is kept as ISO text so it serializes as a string, while its Date accessors convert through
 * DateUtils on each call. SystemId from the customerwise base class is written first.
 */
package com.pelnenor.ncheck.dataService.bo;

import com.pelnenor.ncheck.dataService.bo.internal.NCheckCustomerwiseEntity;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Each instance is written under the element name DbSettings, and strict = false means extra
 * elements in incoming XML are skipped.
 */
@Root(name = "DbSettings", strict = false)
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = {"SystemId", "CustomerId", "DeviceCode", "DeviceId", "LastUpdatedDate", "PeripheralId", "SettingId",
        "SettingsKey", "SettingsValue", "TaskId"})
public class DbSetting extends NCheckCustomerwiseEntity {

    // All elements are optional: absent ids read as 0, and absent text, including LastUpdatedDate,
    // stays null.
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long CustomerId;
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String DeviceCode;
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long DeviceId;
    // Kept as a string so the serializer writes the ISO text produced by DateUtils.formatIso
    // rather than handling a Date itself.
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String LastUpdatedDate;
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long PeripheralId;
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long SettingId;
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String SettingsKey;
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String SettingsValue;
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long TaskId;

    public long getCustomerId() {
        return CustomerId;
    }

    public String getDeviceCode() {
        return DeviceCode;
    }

    public long getDeviceId() {
        return DeviceId;
    }

    public Date getLastUpdatedDate() {
        // Parses the stored text on every call, so each call returns a new Date; the stored string
        // goes to the parser as it is, even if it was never set.
        return DateUtils.parseIsoDateTime(LastUpdatedDate);
    }

    public long getPeripheralId() {
        return PeripheralId;
    }

    public long getSettingId() {
        return SettingId;
    }

    public String getSettingsKey() {
        return SettingsKey;
    }

    public String getSettingsValue() {
        return SettingsValue;
    }

    public long getTaskId() {
        return TaskId;
    }

    public void setCustomerId(long customerId) {
        CustomerId = customerId;
    }

    public void setDeviceCode(String deviceCode) {
        DeviceCode = deviceCode;
    }

    public void setDeviceId(long deviceId) {
        DeviceId = deviceId;
    }

    public void setLastUpdatedDate(Date lastUpdatedDate) {
        // The Date is turned into ISO text here, so later changes to the caller's Date object do
        // not alter the stored value.
        LastUpdatedDate = DateUtils.formatIso(lastUpdatedDate);
    }

    public void setPeripheralId(long peripheralId) {
        PeripheralId = peripheralId;
    }

    public void setSettingId(long settingId) {
        SettingId = settingId;
    }

    public void setSettingsKey(String settingsKey) {
        SettingsKey = settingsKey;
    }

    public void setSettingsValue(String settingsValue) {
        SettingsValue = settingsValue;
    }

    public void setTaskId(long taskId) {
        TaskId = taskId;
    }

}
