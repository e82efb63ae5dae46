/*
 * Gives the MediaFormat table a delete by MediaFormatId, using the database handle from the
 * DaoManager passed to the constructor.
 */
package com.pelnenor.ncheck.dataService.dao;

import android.database.sqlite.SQLiteDatabase;

import com.pelnenor.ncheck.dataService.bo.MediaFormat;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.tables.MediaFormatColumns;
import com.pelnenor.ncheck.logging.AppLogger;

public class MediaFormatDao extends BaseDao<MediaFormat> {

	private static final String logTag = "m";

	public MediaFormatDao(DaoManager
	ncDatabase) {
		super(ncDatabase);
	}

	/**
	 * Logs the deleted row count and returns rowsDeleted >= 0, so an id that matches no row still
	 * gives true.
	 */
	@Override
	public boolean delete(long id) {
		SQLiteDatabase sqLiteDatabase = getDatabase().getWritableDatabase();
		int rowsDeleted = sqLiteDatabase.delete(
				"MediaFormat",
				MediaFormatColumns.MediaFormatId.name() + " = ? ",
				new String[] { String.valueOf(id) });
		AppLogger.logInfo(logTag, "Deleted Rows: " + rowsDeleted);
		return (rowsDeleted >= 0);
	}

}
