/*
 * Maps each user-group column name to one SqlType, fixed per constant when the enum is loaded.
 */
package com.pelnenor.ncheck.dataService.tables;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

/**
 * This Enum declares the user group columns and their SQL types.
 */

public enum UserGroupColumns {
    /**
     * Tag and UserGroupRole are INTEGER, the two date columns DATETIME, and StringField1 to 5 and
     * LongField1 to 5 are TEXT and INTEGER; no column here is BLOB.
     */
    CustomerId(SqlType.INTEGER), UserGroupId(SqlType.INTEGER), SystemId(SqlType.TEXT), Name(SqlType.TEXT), Description(SqlType.TEXT), DepartmentId(SqlType.INTEGER), Tag(SqlType.INTEGER), CreatedDate(SqlType.DATETIME), ModifiedDate(SqlType.DATETIME), UserGroupRole(SqlType.INTEGER), StringField1(SqlType.TEXT), StringField2(SqlType.TEXT), StringField3(SqlType.TEXT), StringField4(SqlType.TEXT), StringField5(SqlType.TEXT), LongField1(SqlType.INTEGER), LongField2(SqlType.INTEGER), LongField3(SqlType.INTEGER), LongField4(SqlType.INTEGER), LongField5(SqlType.INTEGER);
    /**
     * Final and assigned only in the constructor, so a constant's type cannot change after
     * loading.
     */
    private final SqlType columnType;

    private UserGroupColumns(final SqlType columnType) {
        this.columnType = columnType;
    }
}
