/*
 * Pairs each of four column constants with an SqlType in a private final field: EventLogDataId and
 * EventLogId are INTEGER, Image is BLOB, and TimeStamp is DATETIME.
 */
package com.pelnenor.ncheck.dataService.tables;

import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.BLOB;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.DATETIME;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.INTEGER;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

public enum EventLogDataColumns {
	EventLogDataId(INTEGER),
	EventLogId(INTEGER),
	Image(BLOB),
	TimeStamp(DATETIME);

	private final SqlType type;

	private EventLogDataColumns(SqlType type) {
		this.type = type;
	}
}
