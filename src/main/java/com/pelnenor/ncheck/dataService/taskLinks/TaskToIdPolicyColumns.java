package com.pelnenor.ncheck.dataService.taskLinks;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

/**
 * This Enum declares the columns linking tasks to identification policies.
 */

public enum TaskToIdPolicyColumns {
    /**
     * Policies are linked by IdPolicyName as TEXT, not by an INTEGER id like the other links.
     */
    TaskId(SqlType.INTEGER), IdPolicyName(SqlType.TEXT), TaskToIdPolicyId(SqlType.INTEGER);
    private final SqlType columnType;

    private TaskToIdPolicyColumns(final SqlType columnType) {
        this.columnType = columnType;
    }
}
