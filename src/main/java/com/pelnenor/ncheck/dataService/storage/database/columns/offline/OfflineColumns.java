/*
 * Lists nine column constants, each paired with an SqlType held in a private final field:
 * OfflineId and UserId are INTEGER, Photo and Template are BLOB, and the other five are TEXT.
 */
package com.pelnenor.ncheck.dataService.storage.database.columns.offline;

import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.BLOB;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.INTEGER;
import static com.pelnenor.ncheck.dataService.attendance.query.SqlType.TEXT;

import com.pelnenor.ncheck.dataService.attendance.query.SqlType;

public enum OfflineColumns {
	OfflineId(INTEGER), UserId(INTEGER), TimeStamp(TEXT), Photo(BLOB), Template(BLOB),
	IdentificationType(TEXT), Lat(TEXT), Lon(TEXT), Alt(TEXT);

	private final SqlType type;

	private OfflineColumns(SqlType type) {
		this.type = type;
	}
}
