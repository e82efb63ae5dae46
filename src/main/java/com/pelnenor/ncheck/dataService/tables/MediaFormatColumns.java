/*
 * Pairs each of four column constants with an SqlType in a private final field: PeripheralId,
 * MediaFormatIndex and MediaFormatId are INTEGER, and Description is TEXT.
 */
package com.pelnenor.ncheck.dataService.tables;

import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.INTEGER;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.TEXT;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

public enum MediaFormatColumns {
	PeripheralId(INTEGER),
	MediaFormatIndex(INTEGER),
	Description(TEXT),
	MediaFormatId(INTEGER);

	private final SqlType type;

	private MediaFormatColumns(SqlType type) {
		this.type = type;
	}
}
