/*
 * Upgrades SQLite database schemas in place. Each database stores its schema version as a string
 * in the Settings row keyed VERSION; that string is compared with the fixed target version, and
 * every migration step whose threshold the stored version is below gets run. Databases are opened
 * through helpers whose create and upgrade callbacks are empty, so the Settings row, not the
 * framework's own version number, decides what runs. Each .db file in the offline directory first
 * goes through the offline-table steps and then through the same main steps as the main database.
 * In the main path, steps chain on one status flag, and the VERSION row is rewritten only after
 * every step that applied has succeeded.
 */
package com.pelnenor.ncheck.dataService.attendance.query;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenor.ncheck.dataService.tables.GeneralColumns;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.logging.AppStorage;
import com.pelnenor.ncheck.logging.VersionNumber;

import java.io.File;
import java.util.Date;

public class DatabaseUpgrader {

	
	/**
	 * Tag passed with every message this class logs.
	 */
	private static final String logTag = "b";
	/**
	 * Target schema version; a database whose stored VERSION compares equal to it is left
	 * untouched, and incrementDbVersion writes this exact string.
	 */
	private static VersionNumber currentVersion;
	static {
		currentVersion = new VersionNumber("4.6.6.298");
	}
	
	/**
	 * Upgrades the main database file and returns the result of upgradeDatabase; helper version 1
	 * with empty callbacks means the helper itself never creates or alters tables.
	 */
	public static boolean upgradeMainDatabase(Context context){
		SQLiteOpenHelper helper = new SQLiteOpenHelper(context, AppStorage.DATABASE_FILE, null, 1) {
			
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
			
			@Override
			public void onCreate(SQLiteDatabase db) {
			}
		};
		
		return upgradeDatabase(helper);
	}
	
	/**
	 * Copies the five columns into a temporary table, drops and recreates TaskToUserGroup with
	 * typed columns, references, an autoincrement key and three indexes, then copies the rows
	 * back. Returns false at the first statement that throws; statements already run are not
	 * rolled back here.
	 */
	public static boolean rebuildTaskToUserGroupTable(SQLiteDatabase db){
		try {
			// The backup columns are untyped; this table only holds the rows between the drop and
			// the refill and is dropped at the end.
			db.execSQL("CREATE TEMPORARY TABLE TaskToUserGroup_backup(TaskId, UserGroupId,TaskToUserId,SheduleFlag,SheduleString);");
			db.execSQL("INSERT INTO TaskToUserGroup_backup SELECT TaskId, UserGroupId,TaskToUserId,SheduleFlag,SheduleString FROM TaskToUserGroup;");
			db.execSQL("DROP TABLE TaskToUserGroup;");
			db.execSQL("CREATE TABLE TaskToUserGroup (TaskId INTEGER NOT NULL REFERENCES Task ( TaskId ), UserGroupId INTEGER NOT NULL REFERENCES UserGroup ( UserGroupId ), TaskToUserId  INTEGER PRIMARY KEY ASC AUTOINCREMENT NOT NULL, SheduleFlag   INTEGER  DEFAULT ( 0 ), SheduleString TEXT);");
			db.execSQL("CREATE INDEX idx_TaskToUserGroup ON TaskToUserGroup ( TaskToUserId ASC);");
			db.execSQL("CREATE INDEX idxTaskId_TaskToUserGroup ON TaskToUserGroup (TaskId ASC);");
			db.execSQL("CREATE INDEX idxUgId_TaskToUserGroup ON TaskToUserGroup ( UserGroupId ASC);");
			// TaskToUserId is copied explicitly, so existing row ids keep their values in the
			// rebuilt table.
			db.execSQL("INSERT INTO TaskToUserGroup SELECT TaskId, UserGroupId,TaskToUserId,SheduleFlag,SheduleString FROM TaskToUserGroup_backup;");
			db.execSQL("DROP TABLE TaskToUserGroup_backup;");
			return true;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "ImproveTaskToUserGroup failed");
			AppLogger.logInfo(logTag, e.toString());
			return false;
		}
		
	}

	/**
	 * Writes currentVersion into the VERSION row: updates the row if a query finds it, otherwise
	 * inserts a new one. Returns false on any exception or failed insert, which keeps
	 * upgradeDatabase from logging success.
	 */
	private static boolean incrementDbVersion(SQLiteDatabase db, VersionNumber oldVersion){
		try {
			Cursor c = db.query("Settings", null, GeneralColumns.SettingsKey.name()+" = ?",  new String[] {"VERSION"}, null, null, null);
			
			
			ContentValues contentValues = new ContentValues();
			if (c.moveToFirst()){
				// The update path stamps LastUpdatedTime with DateUtils.formatDateTimeMillis,
				// while the insert path below uses DateUtils.formatIso.
				String sql = String.format("UPDATE Settings SET SettingsValue='%s', LastUpdatedTime='%s' WHERE SettingsKey='VERSION'",currentVersion.getVersion(), DateUtils.formatDateTimeMillis(new Date(System.currentTimeMillis())));
				db.execSQL(sql);
			} else {
				contentValues.put(GeneralColumns.SettingsKey.name(), "VERSION");
				contentValues.put(GeneralColumns.SettingsValue.name(), currentVersion.getVersion());
				// A newly inserted VERSION row is given CustomerId 1.
				contentValues.put(GeneralColumns.CustomerId.name(), 1);
				contentValues.put(GeneralColumns.LastUpdatedTime.name(), DateUtils.formatIso(new Date(System.currentTimeMillis())));
		
				
				// SQLiteDatabase.insert returns the new row id, or -1 on error, so any value of
				// zero or below is treated as failure.
				long numrous = db.insert("Settings", null, contentValues);
				if ( numrous <= 0 ) {
					AppLogger.logInfo(logTag, "Failed to update!");
					return false;
				} else {
					AppLogger.logInfo(logTag, "Version updated!");
				}
			}
			AppLogger.logInfo(logTag, "Database version incremented to :" + currentVersion.getVersion());
			return true;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "IncrementDbVersion failed");
			AppLogger.logInfo(logTag, e.toString());
			return false;
		}
	}
	
	
	/**
	 * Upgrades every .db file in the offline directory and always returns true. listFiles gives
	 * null when the path is not a readable directory, and then nothing runs. Exceptions from one
	 * file are swallowed, so the remaining files are still processed.
	 */
	public static boolean upgradeAllDatabases(Context context){
		File offlineDir = new File(AppStorage.OFFLINE_DIR);
		File[] files = offlineDir.listFiles();
		if (files != null) {
			for(File f:files){
				if (f.isFile()){
					String filename = f.getName();
					try {
						// The extension is the text after the last dot, e.g. "site.backup.DB"
						// gives "DB", which matches; a name with no dot gives lastIndexOf -1, so
						// the whole name is compared.
						String exter = filename.substring(filename.lastIndexOf(".")+1);
						if (exter.equalsIgnoreCase("db")){
							SQLiteOpenHelper helper = new SQLiteOpenHelper(context, f.getPath(), null, 1) {
								
								@Override
								public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
								}
								
								@Override
								public void onCreate(SQLiteDatabase db) {
								}
							};
							// Order matters: the offline step never writes VERSION, so
							// upgradeDatabase still sees the old version and writes the new one
							// afterwards. In the reverse order, the offline step would find the
							// version already equal and return without adding its columns. Both
							// results are ignored.
							upgradeOfflineDatabase(helper);
							upgradeDatabase(helper);
						}
					} catch (Exception e) {}
				}
			}
		}
		return true;
	}
	
	public static boolean improveTaskTable(SQLiteDatabase db){
		try {
			db.execSQL("PRAGMA foreign_keys = OFF;");
			db.execSQL("UPDATE Task set DefaultUserGroupId=0 where DefaultUserGroupId=4");
			db.execSQL("PRAGMA foreign_keys = ON;");
			return true;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "ImproveTaskTable failed");
			AppLogger.logInfo(logTag, e.toString());
			return false;
		}
		
	}
	
	/**
	 * Runs the offline-table steps and never writes VERSION. Returns false when no VERSION row
	 * exists. On an equal version it returns true at once, before the helper is closed, and
	 * upgradeDatabase then reuses that open connection.
	 */
	private static boolean upgradeOfflineDatabase(SQLiteOpenHelper helper) {

		SQLiteDatabase db = helper.getWritableDatabase();
		boolean status = false;
		
		Cursor c = db.rawQuery("Select SettingsValue from Settings Where SettingsKey='VERSION'", new String[0]);
		if ( c.moveToFirst() ) {
			String dbVersionString = c.getString(0);
			VersionNumber dbVersion = new VersionNumber(dbVersionString);
			status = true;
			try {
				if (dbVersion.compareVersion(currentVersion) == 0 ) return true;
				
				AppLogger.logInfo(logTag,"Upgrading offline database to version :" + currentVersion.getVersion() + "From:" + dbVersion.getVersion());
				// A negative compareVersion result is taken to mean the stored version is older.
				// Stored versions at or above this threshold start with status false.
				if ( dbVersion.compareVersion( new VersionNumber ("4.4.4.276") ) < 0 ) {
					AppLogger.logInfo(logTag,"Upgrading Offline DB to 4.4.4.276");
					status = addOfflineRecordAltColumn(db);
				} else {
					status = false;
				}
				
				if ( dbVersion.compareVersion( new VersionNumber ("4.6.6.298") ) < 0 ) {
					AppLogger.logInfo(logTag,"Upgrading Offline DB to 4.6.6.298");
					status = addOfflineTemplateColumns(db);
				}
				
				// Success is only logged; the version bump for offline files happens in
				// upgradeDatabase.
				if ( status ){
					status = true;
					AppLogger.logInfo(logTag,"Upgrade success");
				} else status = false;
			
			} catch (Exception e) {
				AppLogger.logInfo(logTag, e.toString());
				status = false;
			}
			helper.close();
		} else{
			helper.close();
			status = false;
		}
		return status;
	}
	
	/**
	 * Runs the main migration steps in ascending threshold order, then writes the target version.
	 * Each later step runs only while status is still true, so the first failure skips every
	 * remaining step and the version write. Because the stored version then stays old, the next
	 * run repeats every step from that version.
	 */
	private static boolean upgradeDatabase(SQLiteOpenHelper helper) {

		SQLiteDatabase db = helper.getWritableDatabase();
		boolean status = false;
		Cursor c = db.rawQuery("Select SettingsValue from Settings Where SettingsKey='VERSION'", new String[0]);
		if ( c.moveToFirst() ) {
			String dbVersionString = c.getString(0);
			VersionNumber dbVersion = new VersionNumber(dbVersionString);
			status = true;
			try {
				if (dbVersion.compareVersion(currentVersion) == 0 ) return true;
				
				AppLogger.logInfo(logTag,"Upgrading database to version :" + currentVersion.getVersion() + "From:" + dbVersion.getVersion());
				if ( dbVersion.compareVersion( new VersionNumber ("3.0.0.18") ) < 0 ) {
					AppLogger.logInfo(logTag,"Upgrading DB to 3.0.0.18");
					// The first step needs no status guard because status was just set to true.
					status= createPeripheralMappingTable(db);
					if (status) status = createEventToPeripheralTable(db);
					if (status) status = createEventLogToPeripheralTable(db);
				} else {
					status = dbVersion.compareVersion(currentVersion) < 0;
				}
				
				if ( dbVersion.compareVersion( new VersionNumber ("3.0.0.19") ) < 0 ) {
					AppLogger.logInfo(logTag,"Upgrading DB to 3.0.0.19");
					if (status) status = createIdentificationValueIndex(db);
				}
				
				if ( dbVersion.compareVersion( new VersionNumber ("3.0.0.20") ) < 0 ) {
					AppLogger.logInfo(logTag,"Upgrading DB to 3.0.0.20");
					if (status) status = createExternalExecutableIndices(db);
					if (status) status = createPeripheralModifiedIndex(db);
				}

				if ( dbVersion.compareVersion( new VersionNumber ("3.0.0.21") ) < 0 ) {
					AppLogger.logInfo(logTag,"Upgrading DB to 3.0.0.21");
					// These three steps all change existing tables, and each needs the previous
					// one to have succeeded.
					if (status) status = rebuildTaskToUserGroupTable(db);
					if (status) status = improveTaskTable(db);
					if (status) status = appendDisablePassword(db);
				}
				
				if ( dbVersion.compareVersion( new VersionNumber ("3.1.0.26") ) < 0 ) {
					AppLogger.logInfo(logTag,"Upgrading DB to 3.1.0.26");
					if (status) status = createSubjectsTable(db);
					if (status) status = populateSubjects(db);
				}
				
				if ( dbVersion.compareVersion( new VersionNumber ("3.1.0.28") ) < 0 ) {
					AppLogger.logInfo(logTag,"Upgrading DB to 3.1.0.28");
					if (status) status = createReportScheduleTable(db);
					// The new schedule table gets its extra columns in the same pass, right after
					// it is created.
					if ( status ) status = upgradeReportScheduleTable(db);
				}
				
				if ( dbVersion.compareVersion( new VersionNumber ("3.1.0.29") ) < 0 ) {
					AppLogger.logInfo(logTag,"Upgrading DB to 3.1.0.29");
					if (status) status = addPeripheralCommColumns(db);
				}
				
				if ( dbVersion.compareVersion( new VersionNumber ("3.1.0.32") ) < 0 ) {
					AppLogger.logInfo(logTag,"Upgrading DB to 3.1.0.32");
					if (status) status = updateUserNames(db);
				}
				
				if ( dbVersion.compareVersion( new VersionNumber ("3.1.0.34") ) < 0 ) {
					AppLogger.logInfo(logTag,"Upgrading DB to 3.1.0.34");
					if (status) status = upgradeTaskToUserGroupTable(db);
				}
				
				if ( dbVersion.compareVersion( new VersionNumber ("4.4.4.276") ) < 0 ) {
					AppLogger.logInfo(logTag,"Upgrading DB to 4.4.4.276");
					if (status) status = addAltColumns(db);
				}
				
				if ( status ) status = incrementDbVersion(db,dbVersion);
				
				if ( status ){
					status = true;
					AppLogger.logInfo(logTag,"Upgrade success");
				} else status = false;
			
			} catch (Exception e) {
				AppLogger.logInfo(logTag, e.toString());
				status = false;
			}
			helper.close();
		} else{
			helper.close();
			status = false;
		}
		return status;
	}

	/**
	 * Adds DisablePassword to User; SQLite rejects adding a column that already exists, and then
	 * this returns false.
	 */
	public static boolean appendDisablePassword(SQLiteDatabase db){
		try {
			db.execSQL("ALTER TABLE User ADD COLUMN DisablePassword BOOLEAN DEFAULT 0 ;");
			return true;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "AppendDisablePassword failed");
			AppLogger.logInfo(logTag, e.toString());
			return false;
		}
	}
	
	/**
	 * Any existing Subjects table is dropped first, with the error ignored when the table is
	 * absent, so its rows are discarded each time this runs; populateSubjects then refills it.
	 */
	private static boolean createSubjectsTable(SQLiteDatabase db){
		try {
			db.execSQL("DROP TABLE Subjects");
		} catch (Exception e) {
		}
		try {
			db.execSQL("CREATE TABLE Subjects (Id INTEGER PRIMARY KEY, Template BLOB NOT NULL, SubjectId TEXT NOT NULL, GalleryId TEXT NOT NULL DEFAULT '', " +
					"FirstName TEXT, LastName TEXT, YearOfBirth INTEGER, GenderString TEXT, Country TEXT, City TEXT, Thumbnail BLOB, EnrollData BLOB, UNIQUE (SubjectId, GalleryId))");
			return true;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "CreateDeviceMappingTable failed");
			AppLogger.logInfo(logTag, e.toString());
			return false;
		}
	}
	
	/**
	 * Copies rows whose identificationtype is 1 or 2 into Subjects as template and subject id. The
	 * single INSERT is aborted as a whole if any row breaks Template NOT NULL or the unique pair.
	 * Errors are swallowed, so this always returns true, even when nothing was copied.
	 */
	private static boolean populateSubjects(SQLiteDatabase db) {
		try {
			db.execSQL("INSERT INTO Subjects (template, subjectid) select identificationvalue, identificationrecordid FROM identificationrecord WHERE identificationtype = 1 OR identificationtype = 2 ");
		} catch (Exception e) {
		}
		return true;
	}
	
	/**
	 * Drops PeripheralMapping if present, logging but ignoring a failed drop, then creates it with
	 * four indexes; any failure after the drop returns false.
	 */
	private static boolean createPeripheralMappingTable(SQLiteDatabase db){
		try {
			try {
				db.execSQL("DROP TABLE PeripheralMapping");
			} catch (Exception e) {
				AppLogger.logInfo(logTag, "DROP TABLE PeripheralMapping Failed");
			}
			db.execSQL("CREATE TABLE PeripheralMapping ( MappingId INTEGER PRIMARY KEY AUTOINCREMENT, DeviceId  INTEGER REFERENCES Device ( DeviceId ), "
					+ "CreatedDate  DATETIME NOT NULL, ModifiedDate DATETIME, FromId INTEGER NOT NULL REFERENCES Peripheral ( PeripheralId ), "
					+ "ToId INTEGER NOT NULL REFERENCES Peripheral ( PeripheralId ), Direction INT NOT NULL );");
			db.execSQL("CREATE INDEX idx_PeripheralMapping ON PeripheralMapping ( MappingId ASC );");
			db.execSQL("CREATE INDEX idx_byDeviceId ON PeripheralMapping (DeviceId ASC );");
			db.execSQL("CREATE INDEX idx_CreatedDate ON PeripheralMapping (CreatedDate ASC);");
			db.execSQL("CREATE INDEX idx_ModifiedTime ON PeripheralMapping (ModifiedDate ASC );");
			return true;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "CreateDeviceMappingTable failed");
			AppLogger.logInfo(logTag, e.toString());
			return false;
		}
	}
	
	/**
	 * Recreates EventToPeripheral and gives every peripheral one row for EventId 1 and one for
	 * EventId 2; for example, 3 peripherals yield 6 rows. EventToDevice is then emptied and
	 * refilled the same way for every device, so its earlier rows are replaced.
	 */
	private static boolean createEventToPeripheralTable(SQLiteDatabase db){
		try {
			try {
				db.execSQL("DROP TABLE EventToPeripheral");
			} catch (Exception e) {
				AppLogger.logInfo(logTag, "DROP TABLE EventToPeripheral Failed");
			}
			db.execSQL("CREATE TABLE EventToPeripheral ( EventToPeripheralId INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "EventId INTEGER NOT NULL REFERENCES Event ( EventId ), "
					+ "PeripheralId INTEGER NOT NULL REFERENCES Peripheral ( PeripheralId ) );");
			db.execSQL("CREATE INDEX idx_EventToPeripheral ON EventToPeripheral ( EventToPeripheralId ASC );");
			db.execSQL("CREATE INDEX idx_Eventdx ON EventToPeripheral ( EventId ASC );");
			db.execSQL("CREATE INDEX idx_PeripheralIdx ON EventToPeripheral ( PeripheralId ASC );");
			db.execSQL("INSERT INTO EventToPeripheral (PeripheralId, EventId) SELECT PeripheralId, 1 FROM Peripheral;");
			db.execSQL("INSERT INTO EventToPeripheral (PeripheralId, EventId) SELECT PeripheralId, 2 FROM Peripheral;");
			db.execSQL("DELETE FROM EventToDevice;");
			db.execSQL("INSERT INTO EventToDevice (DeviceId, EventId) SELECT DeviceId, 1 FROM Device;");
			db.execSQL("INSERT INTO EventToDevice (DeviceId, EventId) SELECT DeviceId, 2 FROM Device;");
			
			
			return true;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "CreateEventToPeripheralTable failed");
			AppLogger.logInfo(logTag, e.toString());
			return false;
		}
	}
	
	/**
	 * Recreates EventLogToPeripheral empty, with its three indexes; unlike EventToPeripheral, no
	 * rows are seeded.
	 */
	private static boolean createEventLogToPeripheralTable(SQLiteDatabase db){
		try {
			try {
				db.execSQL("DROP TABLE EventLogToPeripheral");
			} catch (Exception e) {
				AppLogger.logInfo(logTag, "DROP TABLE EventLogToPeripheral Failed");
			}
			db.execSQL("CREATE TABLE EventLogToPeripheral (" +
					"EventLogToPeripheralId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
					"EventLogId INTEGER NOT NULL REFERENCES EventLog ( EventLogId ), " +
					"PeripheralId INTEGER NOT NULL REFERENCES Peripheral ( PeripheralId ) );");
			db.execSQL("\tCREATE INDEX idx_EventLogToPeripheral ON EventLogToPeripheral (EventLogToPeripheralId ASC );");
			db.execSQL("CREATE INDEX idx_EventLogId ON EventLogToPeripheral ( EventLogId ASC );");
			db.execSQL("CREATE INDEX idx_PeripheralId ON EventLogToPeripheral (PeripheralId ASC );");
			return true;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "CreateEventToPeripheralTable failed");
			AppLogger.logInfo(logTag, e.toString());
			return false;
		}
	}
	
	/**
	 * Index names here carry no IF NOT EXISTS, so an index already present makes the step return
	 * false and stops the later main steps.
	 */
	private static boolean createIdentificationValueIndex(SQLiteDatabase db){
		try {
			db.execSQL("CREATE INDEX idx_IdentificationValue ON IdentificationRecord (IdentificationValue ASC);");
			return true;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "CreateIdentificationValueIndex failed");
			AppLogger.logInfo(logTag, e.toString());
			return false;
		}
	}
	
	/**
	 * Three indexes on ExternalExecutable; the last one covers lookups by client code with the
	 * newest LastUpdatedTime first.
	 */
	private static boolean createExternalExecutableIndices(SQLiteDatabase db){
		try {
			db.execSQL("CREATE INDEX idx_ExternalExecutable ON ExternalExecutable ( ExternalExecutableId ASC );");
			db.execSQL("CREATE INDEX idx_CCode ON ExternalExecutable ( ClientCode ASC );");
			db.execSQL("CREATE INDEX idx_CCodeWithModifiedTime ON ExternalExecutable (ClientCode ASC, LastUpdatedTime DESC );");
			return true;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "CreateExternalExecutableIndices failed");
			AppLogger.logInfo(logTag, e.toString());
			return false;
		}
	}
	
	/**
	 * Adds a descending index on Peripheral.ModifiedDate; returns false if the statement throws.
	 */
	private static boolean createPeripheralModifiedIndex(SQLiteDatabase db){
		try {
			db.execSQL("CREATE INDEX idx_MDate ON Peripheral ( ModifiedDate DESC );");
			return true;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "CreatePeripheralIndex failed");
			AppLogger.logInfo(logTag, e.toString());
			return false;
		}
	}
	
	private static boolean createReportScheduleTable(SQLiteDatabase db) {
		try {
			db.execSQL("PRAGMA foreign_keys = OFF;");
			try{
				db.execSQL("DROP TABLE ReportShedule;");
			} catch (SQLiteException e){
				
			}
			db.execSQL("CREATE TABLE ReportShedule (Id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ReportType TEXT NOT NULL, "
					+ "UserId INTEGER DEFAULT ( NULL ) REFERENCES User (UserId), UserLoginName TEXT DEFAULT (NULL) REFERENCES User (LoginName), "
					+  "UserGroupId INTEGER DEFAULT (NULL) REFERENCES UserGroup (UserGroupId), UserGroupName TEXT DEFAULT (NULL) REFERENCES UserGroup(Name), "
					+  "ShiftId INTEGER DEFAULT (NULL) REFERENCES Task (TaskId), ShiftName TEXT DEFAULT (NULL) REFERENCES Task (Description), "
					+  "CalcBy INT DEFAULT (NULL), FromDate DATETIME DEFAULT (NULL), ToDate DATETIME DEFAULT (NULL), GroupBy INT DEFAULT (NULL), "
					+  "Schedule INT NOT NULL DEFAULT (0), SendTime DATETIME NOT NULL, ReportFormat INT NOT NULL, EmailList TEXT NOT NULL, IsWorkOnly BOOLEAN );");
			db.execSQL("CREATE INDEX idx_ReportShedule ON ReportShedule ( Id ASC );");
			db.execSQL("PRAGMA foreign_keys = ON;");
			return true;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "CreateReportScheduleTable failed");
			AppLogger.logInfo(logTag, e.toString());
			return false;
		}
	}

	/**
	 * Adds maxIn, maxOut and flexibleWorkHours to ReportShedule; a failure on any ALTER skips the
	 * rest and returns false.
	 */
	private static boolean upgradeReportScheduleTable(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE ReportShedule ADD COLUMN maxIn int default NULL;");
			db.execSQL("ALTER TABLE ReportShedule ADD COLUMN maxOut int default NULL;");
			db.execSQL("ALTER TABLE ReportShedule ADD COLUMN flexibleWorkHours bool default 0;");
			return true;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "UpgradeReportScheduleTable failed");
			AppLogger.logInfo(logTag, e.toString());
			return false;
		}
	}
	
	/**
	 * Each ALTER sits in its own try, so one failed column, e.g. one that already exists, does not
	 * stop the others; this always returns true unless a non-SQLite exception escapes to
	 * upgradeDatabase. SQLite only allows adding a NOT NULL column when a default is given, and
	 * existing rows take that default.
	 */
	private static boolean addPeripheralCommColumns(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE Peripheral ADD COLUMN CommInterface INTEGER  NOT NULL DEFAULT(0); ");
		} catch (SQLiteException e){
			AppLogger.logInfo(logTag, "Add commInterface  failed");
			AppLogger.logInfo(logTag, e.toString());
		}
		try {
			db.execSQL("ALTER TABLE Peripheral ADD COLUMN BaudRate INTEGER  NOT NULL DEFAULT(9600); ");
		} catch (SQLiteException e){
			AppLogger.logInfo(logTag, "Add BaudRate failed");
			AppLogger.logInfo(logTag, e.toString());
		}
		
		try {
			db.execSQL("ALTER TABLE Peripheral ADD COLUMN Parity INTEGER  NOT NULL DEFAULT(0); ");
		} catch (SQLiteException e){
			AppLogger.logInfo(logTag, "Add Parity failed");
			AppLogger.logInfo(logTag, e.toString());
		}
		
		try {
			db.execSQL("ALTER TABLE Peripheral ADD COLUMN DataBits INTEGER  NOT NULL DEFAULT(8); ");
		} catch (SQLiteException e){
			AppLogger.logInfo(logTag, "Add DataBits failed");
			AppLogger.logInfo(logTag, e.toString());
		}
		
		try {
			db.execSQL("ALTER TABLE Peripheral ADD COLUMN StopBits INTEGER NOT NULL DEFAULT(1); ");
		} catch (SQLiteException e){
			AppLogger.logInfo(logTag, "Add StopBits failed");
			AppLogger.logInfo(logTag, e.toString());
		}
		
		
		return true;
	}
	
	/*
	 * Update user name support for deleted users
	 */
	private static boolean updateUserNames(SQLiteDatabase db){
		// For users with Status 3, appends '_DELETED_' and the local time to LoginName, e.g.
		// "user1" becomes "user1_DELETED_YYYY-MM-DD HH:MM:SS", and clears StringField1. Running it
		// again appends a second suffix.
		AppLogger.logInfo(logTag, "Upgrade Usernames");
		try {
			db.execSQL("PRAGMA foreign_keys = OFF;");
			db.execSQL("UPDATE User set LoginName = LoginName || '_DELETED_' || datetime('now', 'localtime'), StringField1='' where Status = 3;");
			db.execSQL("PRAGMA foreign_keys = ON;");
			return true;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "UpdateUserNames failed");
			AppLogger.logInfo(logTag, e.toString());
			return false;
		}
	}
	
	private static boolean upgradeTaskToUserGroupTable(SQLiteDatabase db){
		AppLogger.logInfo(logTag, "Upgrade Task to UserGroup Table");
		try {
			db.execSQL("PRAGMA foreign_keys = OFF;");
			
			try {
				// android.database.SQLException is the parent of SQLiteException, so this catch
				// covers at least the same errors as the two below.
				db.execSQL("ALTER TABLE TaskToUserGroup ADD COLUMN timeRestricted boolean NOT NULL default 0;");
			} catch (SQLException e){}
			
			try {
				db.execSQL("ALTER TABLE TaskToUserGroup ADD COLUMN startTime DATETIME;");
			} catch (SQLiteException e){}
			
			try {
				db.execSQL("ALTER TABLE TaskToUserGroup ADD COLUMN endTime DATETIME;");
			} catch (SQLiteException e){}
				
			
			db.execSQL("PRAGMA foreign_keys = ON;");
			return true;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "UpgradeTaskToUserGroup failed");
			AppLogger.logInfo(logTag, e.toString());
			return false;
		}
	}
	
	/**
	 * Adds a text Alt column to Device, EventLog and GeoLocation, ignoring per-table errors;
	 * SQLite table names are case-insensitive, so the last ALTER targets EventLog again.
	 */
	private static boolean addAltColumns(SQLiteDatabase db){
		AppLogger.logInfo(logTag, "Upgrade Task to UserGroup Table");
		try {
			db.execSQL("PRAGMA foreign_keys = OFF;");
			try {
				db.execSQL("ALTER TABLE Device ADD COLUMN Alt TEXT;");
			} catch (SQLException e){}
			db.execSQL("PRAGMA foreign_keys = OFF;");
			try {
				db.execSQL("ALTER TABLE EventLog ADD COLUMN Alt TEXT;");
			}catch (SQLException e){}
			db.execSQL("PRAGMA foreign_keys = OFF;");
			try {
				db.execSQL("ALTER TABLE GeoLocation ADD COLUMN Alt TEXT;");
			}catch (SQLException e){}
			db.execSQL("PRAGMA foreign_keys = OFF;");
			try {
				db.execSQL("ALTER TABLE Eventlog ADD COLUMN Alt TEXT;");
			}catch (SQLException e){}
			db.execSQL("PRAGMA foreign_keys = ON;");
			return true;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "UpgradeTaskToUserGroup failed");
			AppLogger.logInfo(logTag, e.toString());
			return false;
		}
	}
	
	private static boolean addOfflineRecordAltColumn(SQLiteDatabase db){
		AppLogger.logInfo(logTag, "Upgrade Task to UserGroup Table");
		try {
			db.execSQL("PRAGMA foreign_keys = OFF;");
			try {
				db.execSQL("ALTER TABLE OfflineRecordTable ADD COLUMN Alt TEXT;");
			} catch (SQLException e){}
			db.execSQL("PRAGMA foreign_keys = ON;");
			return true;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "UpgradeTaskToUserGroup failed");
			AppLogger.logInfo(logTag, e.toString());
			return false;
		}
	}
	
	/**
	 * Both ALTERs share one try: if adding Template throws, the IdentificationType column is not
	 * attempted, yet the step still returns true.
	 */
	private static boolean addOfflineTemplateColumns(SQLiteDatabase db){
		AppLogger.logInfo(logTag, "Upgrade Offline  Table for templates");
		try {
			db.execSQL("PRAGMA foreign_keys = OFF;");
			try {
				db.execSQL("ALTER TABLE OfflineRecordTable ADD COLUMN Template BLOB;");
				db.execSQL("ALTER TABLE OfflineRecordTable ADD COLUMN IdentificationType TEXT;");
			} catch (SQLException e){}
			db.execSQL("PRAGMA foreign_keys = ON;");
			return true;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "Upgrade Offline  Table for templates failed");
			AppLogger.logInfo(logTag, e.toString());
			return false;
		}
	}
	
}
