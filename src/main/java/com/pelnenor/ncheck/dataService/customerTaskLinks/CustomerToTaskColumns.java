package com.pelnenor.ncheck.dataService.customerTaskLinks;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

/**
 * This Enum declares the columns linking customers to tasks.
 */

public enum CustomerToTaskColumns {
    /**
     * The link's own id, CustomerToTaskId, is declared first, before the two ids it links.
     */
    CustomerToTaskId(SqlType.INTEGER), CustomerId(SqlType.INTEGER), TaskId(SqlType.INTEGER);
    private final SqlType columnType;

    private CustomerToTaskColumns(final SqlType columnType) {
        this.columnType = columnType;
    }
}
