/*
 * Pairs each of nineteen column constants with an SqlType kept in a private final field. Start,
 * End, CreatedDate and ModifiedDate are DATETIME; EventId, Occurrence, Editable and LongField1 to
 * LongField5 are INTEGER; SystemId, Description and StringField1 to StringField5 are TEXT.
 */
package com.pelnenor.ncheck.dataService.tables;

import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.DATETIME;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.INTEGER;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.TEXT;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

public enum EventColumns {
	EventId(INTEGER),
	SystemId(TEXT),
	Description(TEXT),
	Start(DATETIME),
	End(DATETIME),
	/**
	 * Occurrence and Editable are INTEGER, like the Long occurrence and editable fields of
	 * DataRecord.
	 */
	Occurrence(INTEGER),
	Editable(INTEGER),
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

	private EventColumns(SqlType type) {
		this.type = type;
	}
}
