/*
 * Pairs each of seven column constants with an SqlType held in a private final field:
 * ErrorTaskLogId, TaskId and CustomerId are INTEGER, SystemId and Description are TEXT, and
 * CreatedDate and ModifiedDate are DATETIME.
 */
package com.pelnenor.ncheck.dataService.tables;

import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.DATETIME;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.INTEGER;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.TEXT;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

public enum ErrorTaskLogColumns {
	ErrorTaskLogId(INTEGER),
	SystemId(TEXT),
	TaskId(INTEGER),
	Description(TEXT),
	CustomerId(INTEGER),
	CreatedDate(DATETIME),
	ModifiedDate(DATETIME);

	private final SqlType type;

	private ErrorTaskLogColumns(SqlType type) {
		this.type = type;
	}
}
