/*
 * Pairs each of five column constants with an SqlType kept in a private final field; CustomerId is
 * INTEGER, Logo is BLOB, and SystemId, Name and Description are TEXT.
 */
package com.pelnenor.ncheck.dataService.tables;

import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.BLOB;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.INTEGER;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.TEXT;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

public enum CustomerColumns {
	CustomerId(INTEGER),
	SystemId(TEXT),
	Name(TEXT),
	Description(TEXT),
	Logo(BLOB);

	private final SqlType type;

	private CustomerColumns(SqlType type) {
		this.type = type;
	}
}
