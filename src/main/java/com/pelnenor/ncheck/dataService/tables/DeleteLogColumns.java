/*
 * Pairs each of six column constants with an SqlType in a private final field; DeletedDate and
 * Description are TEXT, and all four other constants are INTEGER.
 */
package com.pelnenor.ncheck.dataService.tables;

import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.INTEGER;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.TEXT;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

public enum DeleteLogColumns {
	DeleteLogId(INTEGER),
	EntityId(INTEGER),
	DeletedDate(TEXT),
	Description(TEXT),
	EntityType(INTEGER),
	CustomerId(INTEGER);

	private final SqlType type;

	private DeleteLogColumns(SqlType type) {
		this.type = type;
	}
}
