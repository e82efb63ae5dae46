/*
 * Stores offline event records as rows of "OfflineRecordTable" and keeps offline settings as
 * key/value rows in "OfflineSettings". Records become rows through toValues and are read back
 * through fromCursor, which insert, loadRecords and findById use. Peripheral pairs and peripherals
 * are each written as one JSON text in the Value column under a fixed Key: saving updates that row
 * if the key exists and inserts it otherwise, and loading parses it back. getOrCreateGuid keeps a
 * single generated identifier under its own key. Every method reaches the database through the
 * DaoManager given to the constructor.
 */
package com.pelnenor.ncheck.dataService.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenor.ncheck.dataService.bo.IdentificationTypeValuePair;
import com.pelnenor.ncheck.dataService.bo.OfflineEventLogData;
import com.pelnenor.ncheck.dataService.bo.Peripheral;
import com.pelnenor.ncheck.dataService.bo.PeripheralPair;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.storage.database.columns.offline.KeyValueColumns;
import com.pelnenor.ncheck.dataService.storage.database.columns.offline.OfflineColumns;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.logging.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents database operation to retrieve and store data for Event log.
 * 
 */
public class OfflineEventLogDao extends BaseDao<OfflineEventLogData> {

	private static final String TAG = "n";

	/**
	 * Constructor
	 * 
	 * @param database
	 *            {@link DaoManager} instance
	 */
	public OfflineEventLogDao(DaoManager database) {
		// BaseDao keeps the manager, and every method here gets its SQLiteDatabase from it through
		// getDatabase().
		super(database);
	}

	/**
	 * Because toValues is used, the OfflineId column is written only when the item's id is zero or
	 * more. The result is SQLiteDatabase.insert's new row id, or -1 if the insert fails.
	 */
	public long insert(OfflineEventLogData item) {
		SQLiteDatabase writeableDb = getDatabase().getWritableDatabase();
		ContentValues values = toValues(item);
		return writeableDb.insert("OfflineRecordTable", null, values);
	}

	/**
	 * Creates instance of {@link OfflineEventLogData} from the database cursor
	 * 
	 * @param cursor
	 *            Database cursor
	 * @return {@link OfflineEventLogData} instance
	 */
	public OfflineEventLogData fromCursor(Cursor cursor) {
		OfflineEventLogData data = new OfflineEventLogData();

		data.setOfflineId(getLong(cursor, OfflineColumns.OfflineId));
		data.setUserId(getLong(cursor, OfflineColumns.UserId));

		IdentificationTypeValuePair pair = new IdentificationTypeValuePair();
		// A row holds one photo, one template and one type, so it becomes a list with exactly one
		// pair. The peripheral id is set to -1 because the table has no peripheral column.
		pair.setPeripheralId(-1);

		String idType = getString(cursor, OfflineColumns.IdentificationType);
		// The column holds an enum constant name, written by toValues with name(). valueOf throws
		// IllegalArgumentException for text that matches no constant, and a null column leaves the
		// type unset.
		if (idType != null) pair.setIdType(IdentificationType.valueOf(idType));

		byte[] image = getBlob(cursor, OfflineColumns.Photo);
		if (image != null) pair.setImageValue(image);

		byte[] identity = getBlob(cursor, OfflineColumns.Template);
		if (identity != null) pair.setIdentificationValue(identity);

		List<IdentificationTypeValuePair> pairs = new ArrayList<IdentificationTypeValuePair>();
		pairs.add(pair);
		data.setIdData(pairs);

		// toValues writes this column with DateUtils.formatDateTimeMillis, so getDate must read
		// back that same text format.
		data.setTimeStamp(getDate(cursor, OfflineColumns.TimeStamp));
		data.setLat(getString(cursor, OfflineColumns.Lat));
		data.setLon(getString(cursor, OfflineColumns.Lon));
		data.setAlt(getString(cursor, OfflineColumns.Alt));

		return data;
	}

	/**
	 * Loads the records whose offline id is not lower than the given one
	 * 
	 * @param startIndex
	 *            lowest offline id to be loaded
	 * @param limit
	 *            number of records to be loaded
	 * @return List of records
	 */
	public List<OfflineEventLogData> loadRecords(long startIndex, int limit) {
		List<OfflineEventLogData> recordStore = new ArrayList<OfflineEventLogData>();
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		// The limit clause "0, limit" means offset 0 and at most limit rows. For example,
		// startIndex 5 and limit 20 give "OfflineId >= 5" and "0, 20". No order clause is passed,
		// so the rows come back in whatever order SQLite returns them.
		Cursor cursor = db.query("OfflineRecordTable", null, OfflineColumns.OfflineId.name() + " >= ? ",
				new String[] { String.valueOf(startIndex) }, null, null, null, String.format(Locale.US, "%d, %d", 0, limit));
		OfflineEventLogData data;
		while (cursor.moveToNext()) {
			data = fromCursor(cursor);
			recordStore.add(data);
			AppLogger.logInfo(TAG, "Offline RecordId:" + data.getOfflineId());
		}
		// The cursor is closed only after every row has been turned into an object, because
		// fromCursor reads from it.
		cursor.close();
		return recordStore;
	}

	/**
	 * Stores the peripheral pairs for offline mode.
	 * 
	 * @param pairs
	 *            peripheral pair list
	 */
	public void savePairs(List<PeripheralPair> pairs) {

		JSONObject pairListJson = new JSONObject();
		JSONArray pairArrayJson = new JSONArray();
		// A null list is still saved, as {"PAIR_LIST":[]}, so loadPeripheralPairs later returns an
		// empty list.
		if (pairs != null) {
			for (PeripheralPair pair : pairs) {
				// If one pair fails to convert, only that pair is skipped and the rest are still
				// stored.
				try {
					pairArrayJson.put(PeripheralPair.getJson(pair));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		try {
			pairListJson.put("PAIR_LIST", pairArrayJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ContentValues values = new ContentValues();
		values.put(KeyValueColumns.Value.name(), pairListJson.toString());

		SQLiteDatabase writeableDb = getDatabase().getWritableDatabase();
		// This query only checks whether the key row exists, which decides between update and
		// insert. A single row per key is kept this way.
		Cursor cursor = writeableDb.query("OfflineSettings", null, KeyValueColumns.Key.name() + " = ?", new String[] { "PERIPHERAL_PAIR" }, null, null, null);
		if (cursor.moveToFirst()) {
			writeableDb.update("OfflineSettings", values, KeyValueColumns.Key.name() + " = ?", new String[] { "PERIPHERAL_PAIR" });
		} else {
			// The Key column is added only on the insert path. The update path already finds the
			// row by that key in its where clause.
			values.put(KeyValueColumns.Key.name(), "PERIPHERAL_PAIR");
			writeableDb.insert("OfflineSettings", null, values);
		}
		cursor.close();
	}

	/**
	 * Stores the peripherals for offline mode.
	 * 
	 * @param peripherals
	 *            peripheral list
	 */
	public void savePeripherals(List<Peripheral> peripherals) {

		JSONObject peripheralListJson = new JSONObject();
		JSONArray peripheralArrayJson = new JSONArray();
		// This follows the same scheme as savePairs, but with the "PERIPHERAL" row and the
		// "PERIPHERAL_LIST" array. loadPeripherals reads the same two names.
		if (peripherals != null) {
			for (Peripheral peripheral : peripherals) {
				try {
					peripheralArrayJson.put(Peripheral.getJson(peripheral));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		try {
			peripheralListJson.put("PERIPHERAL_LIST", peripheralArrayJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ContentValues values = new ContentValues();
		values.put(KeyValueColumns.Value.name(), peripheralListJson.toString());

		SQLiteDatabase writeableDb = getDatabase().getWritableDatabase();
		Cursor cursor = writeableDb.query("OfflineSettings", null, KeyValueColumns.Key.name() + " = ?", new String[] { "PERIPHERAL" }, null, null, null);
		if (cursor.moveToFirst()) {
			writeableDb.update("OfflineSettings", values, KeyValueColumns.Key.name() + " = ?", new String[] { "PERIPHERAL" });
		} else {
			values.put(KeyValueColumns.Key.name(), "PERIPHERAL");
			writeableDb.insert("OfflineSettings", null, values);
		}
		cursor.close();
	}

	/**
	 * Returns the stored GUID if the key exists. Otherwise it stores a new one and returns it.
	 */
	public String getOrCreateGuid() {
		SQLiteDatabase writeableDb = getDatabase().getWritableDatabase();
		Cursor guidCursor = writeableDb.query("OfflineSettings", null, KeyValueColumns.Key.name() + " = ?", new String[] { "GUID" }, null, null, null);
		if (guidCursor.moveToFirst()) {//check whether the GUID exists
			String guid = getString(guidCursor, KeyValueColumns.Value);
			guidCursor.close();
			return guid;
		}
		guidCursor.close();
		ContentValues values = new ContentValues();
		String newGUID = UUID.randomUUID().toString();
		// A UUID string has 36 characters with four hyphens. Removing the hyphens leaves 32 hex
		// characters.
		newGUID = newGUID.replaceAll("-", "");
		values.put(KeyValueColumns.Key.name(), "GUID");
		values.put(KeyValueColumns.Value.name(), newGUID);
		// The value is insert's new row id, not a count, and is -1 if the insert fails. The new
		// GUID is returned even then, so a later call would create a different one.
		long updateValue = writeableDb.insert("OfflineSettings", null, values);
		AppLogger.logInfo(TAG, "Update GUID rows: " + updateValue);
		return newGUID;
	}

	/**
	 * Load all peripheral pair present in database.
	 * 
	 * @return List of {@link PeripheralPair}
	 */
	public List<PeripheralPair> loadPeripheralPairs() {
		SQLiteDatabase readableDatabase = getDatabase().getReadableDatabase();
		Cursor cursor = readableDatabase.query("OfflineSettings", null,
				KeyValueColumns.Key.name() + " = ?", new String[] { "PERIPHERAL_PAIR" }, null, null, null);
		// Only the first row with this key is read. If the key is absent, the method falls through
		// to return an empty list.
		if (cursor.moveToFirst()) {
			try {
				List<PeripheralPair> pairList = new ArrayList<PeripheralPair>();
				JSONObject jsonComposite = new JSONObject(getString(cursor, KeyValueColumns.Value));
				JSONArray jsonPairArray = jsonComposite.getJSONArray("PAIR_LIST");

				for (int i = 0; i < jsonPairArray.length(); i++) {
					// Pairs are added in the order they appear in the stored array, which is the
					// order savePairs wrote them.
					pairList.add(PeripheralPair.getPeripheralPair(jsonPairArray.getJSONObject(i)));
				}
				cursor.close();
				return pairList;
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		cursor.close();
		return new ArrayList<PeripheralPair>();
	}

	/**
	 * Load all peripherals present in database.
	 * 
	 * @return List of {@link Peripheral}
	 */
	public List<Peripheral> loadPeripherals() {
		SQLiteDatabase readableDatabase = getDatabase().getReadableDatabase();
		Cursor cursor = readableDatabase.query("OfflineSettings", null,
				KeyValueColumns.Key.name() + " = ?", new String[] { "PERIPHERAL" }, null, null, null);
		// This mirrors loadPeripheralPairs. The result is an empty list if the "PERIPHERAL" row is
		// missing or its JSON cannot be parsed.
		if (cursor.moveToFirst()) {
			try {
				List<Peripheral> peripheralList = new ArrayList<Peripheral>();
				JSONObject jsonComposite = new JSONObject(getString(cursor, KeyValueColumns.Value));
				JSONArray jsonPeripheralArray = jsonComposite.getJSONArray("PERIPHERAL_LIST");

				for (int i = 0; i < jsonPeripheralArray.length(); i++) {
					peripheralList.add(Peripheral.getPeripheral(jsonPeripheralArray.getJSONObject(i)));
				}
				cursor.close();
				return peripheralList;
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		cursor.close();
		return new ArrayList<Peripheral>();
	}

	@Override
	public boolean delete(long id) {
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		int deleteCount = db.delete("OfflineRecordTable", OfflineColumns.OfflineId.name() + " = ? ", new String[] { String.valueOf(id) });
		AppLogger.logInfo(TAG, "Deleted Rows: " + deleteCount);
		// delete returns the number of rows removed. This check is therefore true even when no row
		// had that id and the count is 0.
		return deleteCount >= 0;
	}

	public ContentValues toValues(OfflineEventLogData value) {
		ContentValues values = new ContentValues();
		// A negative id, such as -1, leaves the OfflineId column out of the values.
		if (value.getOfflineId() >= 0) {
			values.put(OfflineColumns.OfflineId.name(), value.getOfflineId());
		}

		values.put(OfflineColumns.UserId.name(), value.getUserId());
		// Only the first pair is written, and any further pairs are ignored. That pair needs a
		// non-null id type, because name() is called on it.
		if (value.getIdData() != null && value.getIdData().size() > 0) {
			values.put(OfflineColumns.Photo.name(), value.getIdData().get(0).getImageData());
			values.put(OfflineColumns.Template.name(), value.getIdData().get(0).getIdentificationData());
			values.put(OfflineColumns.IdentificationType.name(), value.getIdData().get(0).getIdType().name());
		}

		values.put(OfflineColumns.TimeStamp.name(), DateUtils.formatDateTimeMillis(value.getTimeStamp()));
		values.put(OfflineColumns.Lat.name(), value.getLat());
		values.put(OfflineColumns.Lon.name(), value.getLon());
		values.put(OfflineColumns.Alt.name(), value.getAlt());

		return values;
	}

	/**
	 * Check whether there are entries present to upload
	 * 
	 * @return true if the database has entries.
	 */
	public boolean hasRecords() {
		SQLiteDatabase writeableDb = getDatabase().getWritableDatabase();
		// Every row is queried only to count them. The answer is true for a count of one or more.
		Cursor cursor = writeableDb.query("OfflineRecordTable", null, null, null, null, null, null);
		boolean hasEntries = cursor.getCount() > 0;
		cursor.close();
		return hasEntries;
	}

	/**
	 * Finds the {@link OfflineEventLogData} instance based on the given ID
	 * 
	 * @param id
	 *            {@link OfflineEventLogData#getOfflineId()}
	 * @return {@link OfflineEventLogData} if exists or null otherwise
	 */
	public OfflineEventLogData findById(long id) {
		SQLiteDatabase db = getDatabase().getReadableDatabase();

		Cursor cursor = db.query("OfflineRecordTable", null, OfflineColumns.OfflineId.name() + " = ?", new String[] { String.valueOf(id) }, null, null, null);
		// The cursor is closed both when a row is found and when none is, and null is returned
		// when no row has that id.
		if (cursor.moveToFirst()) {

			OfflineEventLogData data = fromCursor(cursor);
			cursor.close();
			return data;
		}
		cursor.close();
		return null;

	}

}
