/*
 * Opens SQLite databases at version 1 and keeps no schema logic of its own. openMain and openTemp
 * each build a new helper for a file name made from the service URL, the separator and a fixed
 * file name. getInstance instead shares one helper through static fields and replaces it when
 * another name is asked for. onCreate, onUpgrade and onDowngrade are empty, so nothing here
 * creates or migrates tables.
 */
package com.pelnenor.ncheck.dataService.attendance.query;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenor.ncheck.dataService.DataAdapter;
import com.pelnenor.ncheck.logging.AppLogger;

public final class DatabaseHelper extends SQLiteOpenHelper {
	
	private static final String TAG = "d";
	/**
	 * Cached helper and the name it was opened with; getInstance reads and replaces both together.
	 */
	private static DatabaseHelper instance;
	private static String databaseName;

	private DatabaseHelper(Context context, String dbName) {
		// The null cursor factory selects SQLiteOpenHelper's default cursors, and version 1 is the
		// only schema version this helper declares.
		super(context, dbName, null, 1);
	}

	public static DatabaseHelper openMain(Context context) {
		// This local variable shadows the static databaseName, so openMain never touches
		// getInstance's cache.
		String databaseName = String.format("%s%sNCheckDb.db", DataAdapter.getServiceUrl(), DataAdapter.fileSeparator);
		return new DatabaseHelper(context, databaseName);
	}

	// Reuses the cached helper unless the requested database name differs (case-insensitive).
	public static DatabaseHelper getInstance(Context context, String dbName) {
		// If the first call stored a null name, the databaseName check makes the next call build a
		// new helper.
		if ((instance == null) || (databaseName == null) || (!databaseName.toLowerCase().equals(dbName.toLowerCase()))) {
			AppLogger.logInfo(TAG, "Creating new Offline DatabaseHelper");
			instance = new DatabaseHelper(context, dbName);
			databaseName = dbName;
		}
		return instance;
	}

	public static DatabaseHelper openTemp(Context context) {
		String databaseName = String.format("%s%sTemp.db", DataAdapter.getServiceUrl(), DataAdapter.fileSeparator);
		return new DatabaseHelper(context, databaseName);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Overriding onDowngrade with an empty body stops SQLiteOpenHelper's default, which throws
	 * when the file's version is higher than 1.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
