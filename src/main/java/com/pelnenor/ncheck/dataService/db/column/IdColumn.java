/*
 * Names the id columns and gives each its SQL type; all three are INTEGER.
 */
package com.pelnenor.ncheck.dataService.db.column;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

public enum IdColumn {
	UserId(SqlType.INTEGER),
	UserGroupId(SqlType.INTEGER),
	UserToUserGroupId(SqlType.INTEGER),
	;
	
	private final SqlType columnType;

	private IdColumn(SqlType columnType) {
		this.columnType = columnType;
	}
}
