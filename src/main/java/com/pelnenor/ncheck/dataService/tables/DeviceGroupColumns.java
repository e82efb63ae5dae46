/*
 * Pairs each of sixteen column constants with an SqlType stored by the constructor in a private
 * final field. CustomerId, DeviceGroupId and LongField1 to LongField5 are INTEGER, CreatedDate and
 * ModifiedDate are DATETIME, and SystemId, Description and StringField1 to StringField5 are TEXT.
 */
package com.pelnenor.ncheck.dataService.tables;

import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.DATETIME;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.INTEGER;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.TEXT;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

public enum DeviceGroupColumns {
	CustomerId(INTEGER),
	DeviceGroupId(INTEGER),
	SystemId(TEXT),
	Description(TEXT),
	CreatedDate(DATETIME),
	ModifiedDate(DATETIME),
	StringField1(TEXT),
	StringField2(TEXT),
	StringField3(TEXT),
	StringField4(TEXT),
	StringField5(TEXT),
	LongField1(INTEGER),
	LongField2(INTEGER),
	LongField3(INTEGER),
	LongField4(INTEGER),
	LongField5(INTEGER);

	private final SqlType type;

	private DeviceGroupColumns(SqlType type) {
		this.type = type;
	}
}
