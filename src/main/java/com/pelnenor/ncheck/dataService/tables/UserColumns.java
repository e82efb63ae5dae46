/*
 * Maps each user-table column name to one SqlType, fixed per constant when the enum is loaded.
 */
package com.pelnenor.ncheck.dataService.tables;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

/**
 * This Enum declares the user columns and their SQL types.
 */

public enum UserColumns {
    /**
     * Most columns are TEXT or INTEGER; Photo alone is BLOB, CreatedDate and ModifiedDate are
     * DATETIME, and the numbered StringField and LongField sets each run from 1 to 5.
     */
    CustomerId(SqlType.INTEGER), UserId(SqlType.INTEGER), SystemId(SqlType.TEXT), LoginName(SqlType.TEXT), FirstName(SqlType.TEXT), LastName(SqlType.TEXT), Email(SqlType.TEXT), Photo(SqlType.BLOB), Status(SqlType.INTEGER), CreatedDate(SqlType.DATETIME), ModifiedDate(SqlType.DATETIME), StringField1(SqlType.TEXT), StringField2(SqlType.TEXT), StringField3(SqlType.TEXT), StringField4(SqlType.TEXT), StringField5(SqlType.TEXT), LongField1(SqlType.INTEGER), LongField2(SqlType.INTEGER), LongField3(SqlType.INTEGER), LongField4(SqlType.INTEGER), LongField5(SqlType.INTEGER), DisablePassword(SqlType.INTEGER);
    private final SqlType columnType;

    private UserColumns(final SqlType columnType) {
        this.columnType = columnType;
    }
}
