package com.pelnenor.ncheck.dataService.eventDeviceLinks;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

/**
 * This Enum declares the columns linking events to devices.
 */

public enum EventToDeviceColumns {
    /**
     * EventToDeviceId is declared last, at ordinal 2, after EventId and DeviceId.
     */
    EventId(SqlType.INTEGER), DeviceId(SqlType.INTEGER), EventToDeviceId(SqlType.INTEGER);
    private final SqlType columnType;

    private EventToDeviceColumns(final SqlType columnType) {
        this.columnType = columnType;
    }
}
