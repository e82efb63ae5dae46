package com.pelnenor.ncheck.dataService.devicePeripheralLinks;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

/**
 * This Enum declares the columns linking devices to peripherals.
 */

public enum DeviceToPeripheralColumns {
    /**
     * The link's own id comes last here, after DeviceId and PeripheralId, so its ordinal is 2.
     */
    DeviceId(SqlType.INTEGER), PeripheralId(SqlType.INTEGER), DeviceToPeripheralId(SqlType.INTEGER);
    private final SqlType columnType;

    private DeviceToPeripheralColumns(final SqlType columnType) {
        this.columnType = columnType;
    }
}
