/*
 * Maps column types to SQL type keywords, each stored with a leading space.
 */
package com.pelnenor.ncheck.dataService.attendance.query;

public enum SqlType {
	INTEGER(" INTEGER"),
	TEXT(" TEXT"),
	BLOB(" BLOB"),
	DATETIME(" DATETIME"),
	BOOLEAN(" BOOLEAN");
	
	private final String sqlName;
	
	private SqlType(String sqlName) {
		this.sqlName = sqlName;
	}
}
