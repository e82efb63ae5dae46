/*
 * Pairs each of six column constants with an SqlType in a private final field: DeviceLogId,
 * DeviceId and CustomerId are INTEGER, TimeStamp is DATETIME, and SystemId and Description are
 * TEXT.
 */
package com.pelnenor.ncheck.dataService.tables;

import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.DATETIME;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.INTEGER;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.TEXT;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

public enum DeviceLogColumns {
	DeviceLogId(INTEGER),
	SystemId(TEXT),
	TimeStamp(DATETIME),
	DeviceId(INTEGER),
	Description(TEXT),
	CustomerId(INTEGER);

	private final SqlType type;

	private DeviceLogColumns(SqlType type) {
		this.type = type;
	}
}
