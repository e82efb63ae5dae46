/*
 * Maps each task and user-group link column to one SqlType, fixed per constant.
 */
package com.pelnenor.ncheck.dataService.taskLinks;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

/**
 * This Enum declares the columns linking tasks to user groups.
 */

public enum TaskToUserColumns {
    /**
     * timeRestricted is the only BOOLEAN column and startTime and endTime are DATETIME; the rest
     * are INTEGER except SheduleString, which is TEXT.
     */
    TaskId(SqlType.INTEGER), UserGroupId(SqlType.INTEGER), TaskToUserId(SqlType.INTEGER), SheduleFlag(SqlType.INTEGER), SheduleString(SqlType.TEXT), timeRestricted(SqlType.BOOLEAN), startTime(SqlType.DATETIME), endTime(SqlType.DATETIME);
    private final SqlType columnType;

    private TaskToUserColumns(final SqlType columnType) {
        this.columnType = columnType;
    }
}
