/*
 * Pairs each of twelve column constants with an SqlType stored once by the constructor in a
 * private final field. HardwareId, SystemId, Name and Code are TEXT; PeripheralId, Capability,
 * Status and CurrentMediaFormatId are INTEGER; Disabled is BOOLEAN; ConnectedDate, RegisteredDate
 * and ModifiedDate are DATETIME.
 */
package com.pelnenor.ncheck.dataService.tables;

import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.BOOLEAN;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.DATETIME;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.INTEGER;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.TEXT;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

public enum PeripheralColumns {
	HardwareId(TEXT),
	PeripheralId(INTEGER),
	SystemId(TEXT),
	Name(TEXT),
	Code(TEXT),
	Capability(INTEGER),
	Disabled(BOOLEAN),
	ConnectedDate(DATETIME),
	RegisteredDate(DATETIME),
	Status(INTEGER),
	CurrentMediaFormatId(INTEGER),
	ModifiedDate(DATETIME);

	private final SqlType type;

	private PeripheralColumns(SqlType type) {
		this.type = type;
	}
}
