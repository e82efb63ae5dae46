/*
 * Pairs each of twenty-four column constants with an SqlType kept in a private final field, set
 * once by the constructor. CustomerId, DeviceId, DepartmentId, Status, DeviceType and LongField1
 * to LongField5 are INTEGER; CreatedDate and ModifiedDate are DATETIME; IsConnected is BOOLEAN;
 * the rest are TEXT.
 */
package com.pelnenor.ncheck.dataService.tables;

import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.BOOLEAN;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.DATETIME;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.INTEGER;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.TEXT;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

public enum DeviceColumns {
	CustomerId(INTEGER),
	DeviceId(INTEGER),
	SystemId(TEXT),
	DeviceCode(TEXT),
	Description(TEXT),
	DepartmentId(INTEGER),
	CreatedDate(DATETIME),
	ModifiedDate(DATETIME),
	Status(INTEGER),
	StringField1(TEXT),
	StringField2(TEXT),
	StringField3(TEXT),
	StringField4(TEXT),
	StringField5(TEXT),
	LongField1(INTEGER),
	LongField2(INTEGER),
	LongField3(INTEGER),
	LongField4(INTEGER),
	LongField5(INTEGER),
	IsConnected(BOOLEAN),
	DeviceType(INTEGER),
	/**
	 * Lat, Lon and Alt are TEXT, matching the String lat, lon and alt fields of DataRecord.
	 */
	Lat(TEXT),
	Lon(TEXT),
	Alt(TEXT);

	private final SqlType type;

	private DeviceColumns(SqlType type) {
		this.type = type;
	}
}
