/*
 * Pairs each of six column constants with an SqlType in a private final field; Data and ImageData
 * are BLOB, TimeStamp is DATETIME, and Type, ErrorModalityId and CustomerId are INTEGER.
 */
package com.pelnenor.ncheck.dataService.tables;

import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.BLOB;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.DATETIME;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.INTEGER;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

public enum ErrorDataColumns {
	TimeStamp(DATETIME),
	Type(INTEGER),
	Data(BLOB),
	ErrorModalityId(INTEGER),
	CustomerId(INTEGER),
	ImageData(BLOB);

	private final SqlType type;

	private ErrorDataColumns(SqlType type) {
		this.type = type;
	}
}
