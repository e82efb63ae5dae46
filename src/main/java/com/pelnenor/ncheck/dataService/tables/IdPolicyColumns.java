/*
 * Pairs each of four column constants with an SqlType in a private final field; IdPolicyId and
 * IdentificationType are INTEGER, and SystemId and Name are TEXT.
 */
package com.pelnenor.ncheck.dataService.tables;

import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.INTEGER;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.TEXT;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

public enum IdPolicyColumns {
	IdPolicyId(INTEGER),
	IdentificationType(INTEGER),
	SystemId(TEXT),
	Name(TEXT);

	private final SqlType type;

	private IdPolicyColumns(SqlType type) {
		this.type = type;
	}
}
