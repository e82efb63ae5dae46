/*
 * Lists the task schedule table's columns, each constant carrying the SqlType of its column. Flags
 * such as AttendantEnabled, FlexibleHours and EnableOT are BOOLEAN. TaskId, DefaultUserGroupId and
 * the LongField columns are INTEGER. Description, SystemId and the StringField columns are TEXT.
 */
package com.pelnenor.ncheck.dataService.tables;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

/**
 * This Enum declares the task schedule columns and their SQL types.
 */

public enum TaskColumns {
    /**
     * Only CreatedDate and ModifiedDate are DATETIME; every Seconds column is declared INTEGER.
     * Declaration order fixes ordinal() and values().
     */
    TaskId(SqlType.INTEGER), SystemId(SqlType.TEXT), Description(SqlType.TEXT), Occurrence(SqlType.INTEGER), StartSeconds(SqlType.INTEGER), SpanSeconds(SqlType.INTEGER), EventExecutionPolicy(SqlType.INTEGER), Editable(SqlType.INTEGER), CreatedDate(SqlType.DATETIME), ModifiedDate(SqlType.DATETIME), DefaultUserGroupId(SqlType.INTEGER), AttendantEnabled(SqlType.BOOLEAN), FlexibleHours(SqlType.BOOLEAN), WorkTimeSeconds(SqlType.INTEGER), EnableOT(SqlType.BOOLEAN), OTStartSeconds(SqlType.INTEGER), OTEndSeconds(SqlType.INTEGER), RestrictIn(SqlType.BOOLEAN), RestrictedInStartSeconds(SqlType.INTEGER), RestrictedInEndSeconds(SqlType.INTEGER), RestrictOut(SqlType.INTEGER), RestrictedOutStartSeconds(SqlType.INTEGER), RestrictedOutEndSeconds(SqlType.INTEGER), StringField1(SqlType.TEXT), StringField2(SqlType.TEXT), StringField3(SqlType
            .TEXT), StringField4(SqlType.TEXT), StringField5(SqlType.TEXT), LongField1(SqlType.INTEGER), LongField2(SqlType.INTEGER), LongField3(SqlType.INTEGER), LongField4(SqlType.INTEGER), LongField5(SqlType.INTEGER);
    /**
     * Final and set once per constant by the constructor, so a column's type cannot change at
     * runtime.
     */
    private final SqlType columnType;

    /**
     * Enum constructors are implicitly private; each constant above passes its type here exactly
     * once, when the enum class initialises.
     */
    private TaskColumns(final SqlType columnType) {
        this.columnType = columnType;
    }
}
