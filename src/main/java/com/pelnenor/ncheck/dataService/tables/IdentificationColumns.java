/*
 * Pairs each of five column constants with an SqlType in a private final field;
 * IdentificationValue and Image are BLOB, and UserId, IdentificationType and
 * IdentificationRecordId are INTEGER.
 */
package com.pelnenor.ncheck.dataService.tables;

import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.BLOB;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.INTEGER;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

public enum IdentificationColumns {
	UserId(INTEGER),
	IdentificationType(INTEGER),
	IdentificationValue(BLOB),
	Image(BLOB),
	IdentificationRecordId(INTEGER);

	private final SqlType type;

	private IdentificationColumns(SqlType type) {
		this.type = type;
	}
}
