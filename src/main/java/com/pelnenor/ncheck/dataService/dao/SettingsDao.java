/*
 * Reads and writes rows of the SQLite "Settings" table, a key/value store scoped by customer and,
 * for some keys, by task id, device id or device code. Each typed getter queries one key and
 * returns a fixed default when no row matches, so a missing row never produces an error. Writers
 * build DbSetting objects and pass them to saveSettings, which picks update or insert by key; both
 * paths go through toContentValues, and readSetting maps rows back into objects. Several keys
 * appear as string literals in both a writer and a reader, so their spellings must stay identical
 * for a saved value to be found again.
 */
package com.pelnenor.ncheck.dataService.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenor.ncheck.dataService.bo.DbSetting;
import com.pelnenor.ncheck.dataService.bo.SettingsEnum;
import com.pelnenor.ncheck.dataService.bo.ShiftSelectionEnum;
import com.pelnenor.ncheck.dataService.bo.common.MissingWorkedEndTimeCalculationMehtod;
import com.pelnenor.ncheck.dataService.bo.util.ErrorModalitiesDetails;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.tables.GeneralColumns;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SettingsDao extends BaseDao<DbSetting> {

	/**
	 * The DaoManager is handed to BaseDao and supplies the readable and writable databases through
	 * getDatabase().
	 */
	public SettingsDao(DaoManager database) {
		super(database);
	}
	
	/**
	 * Passes a null key, so findSettings adds no key filter and returns every setting of the
	 * device changed at or after lastUpdateTime.
	 */
	public List<DbSetting> findDeviceSettings(Long customerId, long deviceId, String deviceCode, Date lastUpdateTime){
		return findSettings(customerId, deviceId, deviceCode, null, lastUpdateTime);
	}
	

	/**
	 * Builds the WHERE clause step by step, adding a "column = ?" term and a matching argument for
	 * each filter given, so placeholders and arguments stay in the same order. Example: customer
	 * 5, deviceId 0, code "A", key null yields "CustomerId = ? AND DeviceCode = ? AND
	 * LastUpdatedTime >= DATETIME(?)" with arguments ["5", "A", formatted time].
	 */
	private List<DbSetting> findSettings(Long customerId, long deviceId, String deviceCode, String key, Date lastUpdateTime) {
		List<DbSetting> settings = new ArrayList<DbSetting>();
		SQLiteDatabase db = getDatabase().getReadableDatabase();
	
		StringBuilder selection = new StringBuilder(GeneralColumns.CustomerId.name() + " = ? "); 
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(customerId));
		// A deviceId of zero or below means no device filter.
		if (deviceId > 0) {
			selection.append(" AND ").append(GeneralColumns.ClientId.name()).append(" = ? ");
			args.add(String.valueOf(deviceId));
		}
		if (deviceCode != null && deviceCode.length() > 0) {
			selection.append(" AND ").append(GeneralColumns.DeviceCode.name()).append(" = ? ");
			args.add(deviceCode);
		}
		if (key != null && key.length() > 0) {
			selection.append(" AND ").append(GeneralColumns.SettingsKey.name()).append(" = ? ");
			args.add(key);
		}
		
		// The time filter is always added, so every result is limited to rows updated at or after
		// lastUpdateTime; DATETIME() normalises the bound argument before SQLite compares it with
		// the stored text.
		selection.append(" AND ").append(GeneralColumns.LastUpdatedTime.name())
			.append(" >=").append("DATETIME(").append(" ? ").append(")");
		args.add(DateUtils.formatDateTimeMillis(lastUpdateTime));
		
		String[] argsArray = new String[args.size()];
		args.toArray(argsArray);
		Cursor cursor = db.query("Settings", null, selection.toString(), argsArray, null, null, null);
		
		while (cursor.moveToNext()) {
			settings.add(readSetting(cursor));
		}
		cursor.close();
		
		return settings;
	}

	/**
	 * Matches on key alone, across all customers and devices, and returns an empty list when no
	 * row has the key.
	 */
	public List<DbSetting> getSettingsByKey(String key) {
		List<DbSetting> settings = new ArrayList<DbSetting>();
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		
		String selection = GeneralColumns.SettingsKey.name() + " = ? ";
		Cursor cursor = db.query("Settings", null, selection, new String[] {key}, null, null, null);
		
		while (cursor.moveToNext()) {
			DbSetting setting = readSetting(cursor);
			settings.add(setting);
		}
		
		return settings;
	}


	/**
	 * hostProperty is parsed as the customer id, so a non-numeric value throws
	 * NumberFormatException before anything is saved. Returns true whenever saveSettings returns
	 * without throwing.
	 */
	public boolean saveUseDifferentPasForWeb(String hostProperty, boolean useDifferent){
		List<DbSetting> settings = new ArrayList<DbSetting>();
		DbSetting setting = new DbSetting();		
		setting.setSettingsKey("USE_DIFFERENT_PAS_FOR_WEB");
		setting.setCustomerId(Long.valueOf(hostProperty));
		setting.setSettingsValue(String.valueOf(useDifferent));
		setting.setLastUpdatedDate(new Date(System.currentTimeMillis()));
		settings.add(setting);

		saveSettings(settings);
		return true;
	}

	/**
	 * When rows with the key exist, only the first returned is changed. Otherwise a new row is
	 * inserted for customer 1 without a last-updated time.
	 */
	public void setEmptyAdminPass(boolean emptyPass) {
		List<DbSetting> emptyAdminPassSettings = getSettingsByKey("EMPTYADMINPASS");
		if (emptyAdminPassSettings.size() > 0) {
			DbSetting setting = emptyAdminPassSettings.get(0);
			setting.setSettingsValue(String.valueOf(emptyPass));
			updateSetting(setting);
		} else {
			DbSetting setting = new DbSetting();
			setting.setSettingsKey("EMPTYADMINPASS");
			setting.setSettingsValue(String.valueOf(emptyPass));
			setting.setCustomerId(1L);
			insertSetting(setting);
		}
	}

	/**
	 * Stores the three values of errorModalitiesDetails as separate rows for the customer.
	 * getErrorModalityCount, getErrorModalityExpireTime and shouldSaveErrorModalities read them
	 * back using the same key strings.
	 */
	public void saveErrorModalities(Long customerId, ErrorModalitiesDetails errorModalitiesDetails) {
		List<DbSetting> errorModalitySettings = new ArrayList<DbSetting>();

		// count
		DbSetting countSetting = new DbSetting();		
		countSetting.setSettingsKey("ERRORMODALTIYCOUNT");
		countSetting.setCustomerId(customerId);
		countSetting.setSettingsValue(String.valueOf(errorModalitiesDetails.getMaxCount()));
		countSetting.setLastUpdatedDate(new Date(System.currentTimeMillis()));
		errorModalitySettings.add(countSetting);
		
		// expire time
		DbSetting expiretimeSetting = new DbSetting();		
		expiretimeSetting.setSettingsKey("ERRORMODALTIYEXPIRETIME");
		expiretimeSetting.setCustomerId(customerId);
		expiretimeSetting.setSettingsValue(String.valueOf(errorModalitiesDetails.getExpireTimeInDays()));
		expiretimeSetting.setLastUpdatedDate(new Date(System.currentTimeMillis()));
		errorModalitySettings.add(expiretimeSetting);
		
		// save error modalities
		DbSetting savetimeSetting = new DbSetting();		
		savetimeSetting.setSettingsKey("SAVEERRORMODALTIES");
		savetimeSetting.setCustomerId(customerId);
		savetimeSetting.setSettingsValue(String.valueOf(errorModalitiesDetails.isSaveErrorModalities()));
		savetimeSetting.setLastUpdatedDate(new Date(System.currentTimeMillis()));
		errorModalitySettings.add(savetimeSetting);
		
		saveSettings(errorModalitySettings);

	}
	
	/**
	 * Handles four cases: a row exists and deviceGroup is non-null, so its value is replaced; a
	 * row exists and deviceGroup is null, so the row is deleted; no row exists and deviceGroup is
	 * non-null, so a row is inserted for customer 1; neither exists, so nothing happens.
	 */
	public void saveDeviceGroup(String deviceGroup) {
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		
		//update, insert or delete db devicegroup
		Cursor c = db.query("Settings", null, GeneralColumns.SettingsKey.name() + " = ? ", new String[] {"devicegroup"}, null, null, null);
		if(c.moveToFirst()){
			if(deviceGroup!=null){
				ContentValues cv = new ContentValues();
				// Copies every column of the existing row, so the update rewrites the row with its
				// own values and only SettingsValue changes.
				DatabaseUtils.cursorRowToContentValues(c, cv);
				cv.put(GeneralColumns.SettingsValue.name(), deviceGroup);
				db.update("Settings", cv, GeneralColumns.SettingsId.name() + " = ?", new String[] {String.valueOf(cv.get(GeneralColumns.SettingsId.name()))});
			}else{
				long setingsId = getLong(c, GeneralColumns.SettingsId);		
				db.delete("Settings", GeneralColumns.SettingsId.name() + "  =? ", new String[] {String.valueOf(setingsId)});
			}
		}else{
			if(deviceGroup!=null){
				ContentValues cv = new ContentValues();
				cv.put(GeneralColumns.SettingsKey.name(), "devicegroup");
				cv.put(GeneralColumns.SettingsValue.name(), deviceGroup);
				cv.put(GeneralColumns.CustomerId.name(), 1);
				db.insert("Settings", null, cv);	
			}
		}
		
	}

	/**
	 * Updates settings with matching key, inserts settings whose key is not stored yet.
	 * 
	 * @param settings settings to save
	 */
	public void saveSettings(List<DbSetting> settings) {
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		for (DbSetting setting : settings) {
			// The lookup matches on key alone, so an existing row with that key is updated even
			// when it belongs to another customer.
			Cursor c = db.query("Settings", null, GeneralColumns.SettingsKey.name() + " = ? ", new String[] {setting.getSettingsKey()}, null, null, null);
			if(c.moveToFirst()){
				// Taking the stored id makes updateSetting's WHERE clause hit that row.
				setting.setSettingId(getLong(c, GeneralColumns.SettingsId));
				updateSetting(setting);
			}else{
				// An id of -1 makes toContentValues leave out SettingsId, so SQLite assigns a new
				// row id on insert.
				setting.setSettingId(-1);
				insertSetting(setting);
			}
			c.close();
		}
	}

	/**
	 * Sorts the customer's rows by LastUpdatedTime newest first and returns the first one, or null
	 * when the customer has no settings.
	 */
	public DbSetting getLastUpdatedSetting(long customerId) {
		DbSetting resultSetting = null;
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		
		StringBuilder selection = new StringBuilder(GeneralColumns.CustomerId.name() + " = ?");
		String orderBy = GeneralColumns.LastUpdatedTime.name() + " DESC";
		
		Cursor cursor = db.query("Settings", null, selection.toString(), new String[] {String.valueOf(customerId)}, null, null, orderBy);
		
		if (cursor.moveToFirst()) {
			resultSetting = readSetting(cursor);
		}
		
		return resultSetting;
	}

	/**
	 * Inserts database setting into database.
	 * 
	 * @param dbSetting setting to insert
	 * @return row id of the inserted setting or -1 on error
	 */
	public long insertSetting(DbSetting dbSetting) {
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		ContentValues values = toContentValues(dbSetting);
		return db.insert("Settings", null, values);
	}
	
	/**
	 * Settings rows cannot be deleted by id through this DAO; in this class only saveDeviceGroup
	 * removes a row.
	 */
	@Override
	public boolean delete(long id) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Every column from toContentValues is written, including the key and customer, and the row is
	 * chosen by the setting's id. A setting whose id is -1 therefore gets no id in the values and
	 * is compared against -1 in the WHERE clause.
	 */
	public boolean updateSetting(DbSetting setting) {
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		ContentValues values = toContentValues(setting);

		long result = db.update("Settings", values, GeneralColumns.SettingsId.name() + " = ?", new String[] {String.valueOf(setting.getSettingId())});
		return result != -1;
	}

	/**
	 * Returns far value from database. If far is not found in database returns 72 by default.
	 * 
	 * @return far value from database or 72 by default.
	 */
	public int getFar() {
		int result = 72;
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		Cursor cursor = db.query("Settings", null, GeneralColumns.SettingsKey.name() + " = ? ", new String[] {SettingsEnum.FAR.name()}, null, null, null);
		if (cursor.moveToFirst()) {
			// The stored text value is read as a long and narrowed to int.
			result = (int) getLong(cursor, GeneralColumns.SettingsValue);
		}
		return result;
	}
	
	/**
	 * Returns enrollment far value from database. If enrollment far is not found in database returns 24 by default.
	 * 
	 * @return enrollment far value from database or 24 by default.
	 */
	public int getEnrollmentFar() {
		int result = 24;
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		Cursor cursor = db.query("Settings", null, GeneralColumns.SettingsKey.name() + " = ? ", new String[] {SettingsEnum.ENROLLMENTFAR.name()}, null, null, null);
		if (cursor.moveToFirst()) {
			result = (int) getLong(cursor, GeneralColumns.SettingsValue);
		}
		return result;
	}
	
	/**
	 * Checks whether shift selection value in database is 'CURRENT'. If shift selection is not found in database returns false.
	 * 
	 * @return true if shift selection is 'CURRENT', false otherwise.
	 */
	public boolean isShiftSelectionCurrent() {
		// Only customer 1's row is consulted, and the comparison ignores case, so "current" also
		// counts.
		String shiftSelection = null;
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		Cursor cursor = db.query("Settings", null, GeneralColumns.SettingsKey.name() + " = ? AND " + GeneralColumns.CustomerId.name() + " = ?"  , 
				new String[] {SettingsEnum.SHIFTSELECTION.name(), String.valueOf(1)}, null, null, null);
		if (cursor.moveToFirst()) {
			shiftSelection = getString(cursor, GeneralColumns.SettingsValue);
		}
		return shiftSelection != null && shiftSelection.equalsIgnoreCase(ShiftSelectionEnum.CURRENT.name());
	}
	
	/**
	 * Returns null when no devicegroup row exists; saveDeviceGroup removes that row when given
	 * null.
	 */
	public String getDeviceGroup() {
		String groupId = null;
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		Cursor cursor = db.query("Settings", null, GeneralColumns.SettingsKey.name() + " = ? ", new String[] {"devicegroup"}, null, null, null);
		if (cursor.moveToFirst()) {
			groupId = getString(cursor, GeneralColumns.SettingsValue);
		}
		return groupId;
	}
	
	/**
	 * Boolean.valueOf returns true only for the text "true", ignoring case, so any other stored
	 * value reads as false.
	 */
	public boolean isEmptyAdminPass(){
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		Cursor cursor = db.query("Settings", null, GeneralColumns.SettingsKey.name() + " = ? ", new String[] {"EMPTYADMINPASS"}, null, null, null);
		if (cursor.moveToFirst()) {
			return Boolean.valueOf(getString(cursor, GeneralColumns.SettingsValue));
		}
		return false;
	}
	
	/**
	 * With no stored row the answer is true, so error modalities are saved until a setting turns
	 * this off.
	 */
	public boolean shouldSaveErrorModalities(Long customerId) {
		boolean shouldSave = true;
		
		SQLiteDatabase db = getDatabase().getReadableDatabase();		
		Cursor cursor = db.query(
				"Settings", 
				null, 
				GeneralColumns.CustomerId.name() + " = ? AND " + GeneralColumns.SettingsKey.name() + " = ?",	
				new String[] { String.valueOf(customerId), "SAVEERRORMODALTIES" }, 
				null, 
				null, 
				null);

		if (cursor.moveToFirst()) {
			shouldSave = getBoolean(cursor, GeneralColumns.SettingsValue);
		}

		return shouldSave;
	}
	
	/**
	 * The deviceId argument is matched against the TaskId column; with no matching row the answer
	 * is true.
	 */
	public boolean shouldSaveEventLogImages(long customerId, long deviceId) {
		boolean shouldSave = true;
		
		SQLiteDatabase db = getDatabase().getReadableDatabase();		
		Cursor cursor = db.query(
				"Settings", 
				null, 
				GeneralColumns.CustomerId.name() + " = ? AND " + GeneralColumns.TaskId.name() + "  = ? AND " + GeneralColumns.SettingsKey.name() + " = ?",
				new String[] {String.valueOf(customerId), String.valueOf(deviceId), "SAVEEVENTLOGIMAGES" }, 
				null, 
				null, 
				null);

		if (cursor.moveToFirst()) {
			shouldSave = getBoolean(cursor, GeneralColumns.SettingsValue);
		}

		return shouldSave;
	}
	
	/**
	 * The default 2 equals Calendar.MONDAY, so the stored value is presumably read in Calendar
	 * day-of-week numbering. As in shouldSaveEventLogImages, deviceId is matched against TaskId.
	 */
	public int getStartDayOfWeek(long customerId, long deviceId){
		int result = 2; //default start day monday
		SQLiteDatabase db = getDatabase().getReadableDatabase();		
		Cursor cursor = db.query(
				"Settings", 
				null, 
				GeneralColumns.CustomerId.name() + " = ? AND " + GeneralColumns.TaskId.name() + " = ? AND " + GeneralColumns.SettingsKey + " = ? ",
				new String[] {String.valueOf(customerId), String.valueOf(deviceId), "STARTDAYOFWEEK" }, 
				null, 
				null, 
				null);

		if (cursor.moveToFirst()) {
			result = (int) getLong(cursor, GeneralColumns.SettingsValue);
		}
		
		return result;
	}
	
	/**
	 * The default 1 means the first day of the month when no row exists for this customer and
	 * task.
	 */
	public int getStartDayOfMonth(long customerId, long deviceId){
		int result = 1; //default first day of month
		SQLiteDatabase db = getDatabase().getReadableDatabase();		
		Cursor cursor = db.query(
				"Settings", 
				null, 
				GeneralColumns.CustomerId.name() + " = ? AND " + GeneralColumns.TaskId.name() + " = ? AND " + GeneralColumns.SettingsKey + " = ? ",
				new String[] {String.valueOf(customerId), String.valueOf(deviceId), "STARTDAYOFMONTH" }, 
				null, 
				null, 
				null);

		if (cursor.moveToFirst()) {
			result = (int) getLong(cursor, GeneralColumns.SettingsValue);
		}
		
		return result;
	}
	
	/**
	 * Converts the stored time into seconds since midnight and returns 0 when no row exists.
	 * Example: a stored time of 08:30:15 gives (8 * 60 + 30) * 60 + 15 = 30615.
	 */
	public long getStartTimeOfDay(long customerId){
		long timeOfDay = 0;
		SQLiteDatabase db = getDatabase().getReadableDatabase();		
		Cursor cursor = db.query(
				"Settings", 
				null, 
				GeneralColumns.CustomerId.name() + " = ? AND " + GeneralColumns.SettingsKey + " = ? ",
				new String[] {String.valueOf(customerId), "STARTTIMEOFDAY" }, 
				null, 
				null, 
				null);

		if (cursor.moveToFirst()) {
			Date startTimeOfDay = getDate(cursor, GeneralColumns.SettingsValue);
			
			// The hour, minute and second are taken in the device's default time zone, so the
			// result follows local clock time.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(startTimeOfDay);
			
			timeOfDay = (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) * 60 + calendar.get(Calendar.SECOND);
		}
		
		return timeOfDay;
	}
	
	/**
	 * The stored value is in seconds and is turned into milliseconds; with no row the result is
	 * 3000 ms. Example: a stored "5" gives 5 * 1000 = 5000.
	 */
	public int getInOutIntervalMillis(long customerId) {
		int interval = 3000;
		SQLiteDatabase db = getDatabase().getReadableDatabase();		
		Cursor cursor = db.query(
				"Settings", 
				null, 
				GeneralColumns.CustomerId.name() + " = ? AND " + GeneralColumns.SettingsKey.name() + " = ? ",
				new String[] { String.valueOf(customerId), SettingsEnum.INOUTINTERVAL.name() }, 
				null, 
				null, 
				null);

		if (cursor.moveToFirst()) {
			interval = (int) getLong(cursor, GeneralColumns.SettingsValue) * 1000;
		}
		return interval;
	}
	
	/**
	 * Falls back to UseShiftEnd when no row exists. Enum.valueOf throws IllegalArgumentException
	 * if the stored text is not exactly a constant name, so no other fallback applies.
	 */
	public MissingWorkedEndTimeCalculationMehtod getMissingWorkedEndTimeCalculationMethod(long customerId){
		MissingWorkedEndTimeCalculationMehtod result = MissingWorkedEndTimeCalculationMehtod.UseShiftEnd;
		SQLiteDatabase db = getDatabase().getReadableDatabase();		
		Cursor cursor = db.query(
				"Settings", 
				null, 
				GeneralColumns.CustomerId.name() + " = ? AND " + GeneralColumns.SettingsKey.name() + " = ?",
				new String[] {String.valueOf(customerId), "MISSINGWORKENDCALCULATIONMETHOD" }, 
				null, 
				null, 
				null);

		if (cursor.moveToFirst()) {
			result = MissingWorkedEndTimeCalculationMehtod.valueOf(getString(cursor, GeneralColumns.SettingsValue));
		}
		
		return result;
	}

	/**
	 * SettingsId is included only when it is not -1, which lets inserts get a generated id.
	 * LastUpdatedTime is written only when a date is set, so saving a setting without one leaves
	 * the stored time as it is.
	 */
	public ContentValues toContentValues(DbSetting setting) {
		ContentValues values = new ContentValues();
		if (setting.getSettingId() != -1) {
			values.put(GeneralColumns.SettingsId.name(), setting.getSettingId());
		}
		
		values.put(GeneralColumns.SettingsKey.name(), setting.getSettingsKey());
		values.put(GeneralColumns.SettingsValue.name(), setting.getSettingsValue());
		values.put(GeneralColumns.CustomerId.name(), setting.getCustomerId());
		values.put(GeneralColumns.TaskId.name(), setting.getTaskId());
		
		if (setting.getLastUpdatedDate() != null) {
			values.put(GeneralColumns.LastUpdatedTime.name(), DateUtils.formatDateTimeMillis(setting.getLastUpdatedDate()));
		}
		
		return values;
	}

	/**
	 * Fills every mapped column of the current cursor row, so the query must select all columns
	 * (null projection), as every caller here does.
	 */
	public DbSetting readSetting(Cursor c) {
		DbSetting setting = new DbSetting();
		setting.setSettingId(getLong(c, GeneralColumns.SettingsId));
		setting.setCustomerId(getLong(c, GeneralColumns.CustomerId));
		setting.setDeviceId(getLong(c, GeneralColumns.ClientId));
		setting.setDeviceCode(getString(c, GeneralColumns.DeviceCode));
		setting.setTaskId(getLong(c, GeneralColumns.TaskId));
		setting.setPeripheralId(getLong(c, GeneralColumns.PeripheralId));
		setting.setLastUpdatedDate(getDate(c, GeneralColumns.LastUpdatedTime));
		setting.setSettingsKey(getString(c, GeneralColumns.SettingsKey));
		setting.setSettingsValue(getString(c, GeneralColumns.SettingsValue));

		return setting;
	}

	/**
	 * Falls back to 10 when no ERRORMODALTIYCOUNT row exists for the customer; the key spelling
	 * must match saveErrorModalities.
	 */
	public int getErrorModalityCount(Long customerId) {
		int modalityCount = 10;
		
		SQLiteDatabase db = getDatabase().getReadableDatabase();		
		Cursor cursor = db.query(
				"Settings", 
				null, 
				GeneralColumns.SettingsKey.name() + " = ? AND " + GeneralColumns.CustomerId.name() + " = ?",	
				new String[] { "ERRORMODALTIYCOUNT", String.valueOf(customerId) }, 
				null, 
				null, 
				null);

		if (cursor.moveToFirst()) {
			modalityCount = (int) getLong(cursor, GeneralColumns.SettingsValue);
		}

		return modalityCount;
	}
	
	/**
	 * Falls back to 1 day when no ERRORMODALTIYEXPIRETIME row exists for the customer; the key
	 * spelling must match saveErrorModalities.
	 */
	public int getErrorModalityExpireTime(Long customerId) {
		int expireTimeInDays = 1;
		
		SQLiteDatabase db = getDatabase().getReadableDatabase();		
		Cursor cursor = db.query(
				"Settings", 
				null, 
				GeneralColumns.SettingsKey.name() + " = ? AND " + GeneralColumns.CustomerId.name() + " = ?",	
				new String[] { "ERRORMODALTIYEXPIRETIME", String.valueOf(customerId) }, 
				null, 
				null, 
				null);

		if (cursor.moveToFirst()) {
			expireTimeInDays = (int) getLong(cursor, GeneralColumns.SettingsValue);
		}

		return expireTimeInDays;
	}
	
}
