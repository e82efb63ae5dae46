package com.pelnenor.ncheck.dataService.taskLinks;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

/**
 * This Enum declares the columns linking tasks to events.
 */

public enum TaskToEventColumns {
    /**
     * TaskToEventId is declared last; TaskId and EventId hold ordinals 0 and 1.
     */
    TaskId(SqlType.INTEGER), EventId(SqlType.INTEGER), TaskToEventId(SqlType.INTEGER);
    private final SqlType columnType;

    private TaskToEventColumns(final SqlType columnType) {
        this.columnType = columnType;
    }
}
