/*
 * Pairs each of six column constants with an SqlType in a private final field: CustomerId,
 * SessionId and DeviceId are INTEGER, StartTime and TimeStamp are DATETIME, and IsActive is
 * BOOLEAN.
 */
package com.pelnenor.ncheck.dataService.tables;

import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.BOOLEAN;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.DATETIME;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.INTEGER;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

public enum SessionColumns {
	CustomerId(INTEGER),
	SessionId(INTEGER),
	DeviceId(INTEGER),
	StartTime(DATETIME),
	TimeStamp(DATETIME),
	IsActive(BOOLEAN);

	private final SqlType type;

	private SessionColumns(SqlType type) {
		this.type = type;
	}
}
