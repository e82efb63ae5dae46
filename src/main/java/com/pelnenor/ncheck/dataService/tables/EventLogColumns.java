/*
 * Pairs each of twenty-seven column constants with an SqlType held in a private final field that
 * the constructor sets once.
 */
package com.pelnenor.ncheck.dataService.tables;

import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.BOOLEAN;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.DATETIME;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.INTEGER;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.TEXT;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

public enum EventLogColumns {
	EventLogId(INTEGER), SystemId(TEXT), AttendantId(INTEGER), UserId(INTEGER), EventId(INTEGER), DeviceId(INTEGER),
	Description(TEXT), CustomerId(INTEGER), CreatedDate(DATETIME), ModifiedDate(DATETIME), TaskId(INTEGER),
	/**
	 * IsDeleted is the only BOOLEAN constant in this enum.
	 */
	TimeStamp(DATETIME), LogType(INTEGER), IsDeleted(BOOLEAN), ChangedFrom(INTEGER), Status(INTEGER),
	/**
	 * TaskStart is TEXT, while CreatedDate, ModifiedDate and TimeStamp are DATETIME; the seconds
	 * counts and the previousIndex and nextIndex constants are INTEGER.
	 */
	previousIndex(INTEGER), WorkTimeSeconds(INTEGER), TaskStart(TEXT), TaskSpanSeconds(INTEGER),
	/**
	 * OTSartSeconds and OTEndSeconds are INTEGER, and Lat, Lon, Alt and Address are TEXT, as in
	 * DeviceColumns.
	 */
	OTSartSeconds(INTEGER), OTEndSeconds(INTEGER), Lat(TEXT), Lon(TEXT), Alt(TEXT), nextIndex(INTEGER), Address(TEXT);

	private final SqlType type;

	private EventLogColumns(SqlType type) {
		this.type = type;
	}
}
