/*
 * Maps each settings column name to one SqlType, which the private constructor binds once per
 * constant.
 */
package com.pelnenor.ncheck.dataService.tables;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

/**
 * This Enum declares the settings columns and their SQL types.
 */
public enum GeneralColumns {
    /**
     * Declaration order sets ordinal() and the order of values(), so inserting or moving a
     * constant renumbers every constant after it.
     */
    SettingsId(SqlType.INTEGER), SettingsKey(SqlType.TEXT), SettingsValue(SqlType.TEXT), CustomerId(SqlType.INTEGER), ClientId(SqlType.INTEGER), DeviceCode(SqlType.TEXT), TaskId(SqlType.INTEGER), PeripheralId(SqlType.INTEGER), LastUpdatedTime(SqlType.TEXT);
    private final SqlType columnType;

    private GeneralColumns(final SqlType columnType) {
        this.columnType = columnType;
    }
}
