/*
 * Declares two column constants, Key and Value, each paired with the TEXT SqlType that the
 * constructor stores in a private final field.
 */
package com.pelnenor.ncheck.dataService.storage.database.columns.offline;

import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.TEXT;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

public enum KeyValueColumns {
	Key(TEXT),
	Value(TEXT);

	private final SqlType type;

	private KeyValueColumns(SqlType type) {
		this.type = type;
	}
}
