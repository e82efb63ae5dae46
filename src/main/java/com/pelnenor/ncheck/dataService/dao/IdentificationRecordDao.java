/*
 * Reads and writes rows of the IdentificationRecord table, each holding one user's identification
 * value of a given IdentificationType and, for Face, Fp and Iris types, an image blob. Queries
 * open a cursor on the table and map each row through readFullRecord or readBasicRecord. Inserts
 * and updates both go through toContentValues, so they write the same columns. Barcode and RFID
 * lookups fetch every row of that type and compare the stored blob in Java rather than in SQL.
 * savePassword reuses the first existing row for a user and type, and inserts only when there is
 * none.
 */
package com.pelnenor.ncheck.dataService.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenor.ncheck.dataService.bo.IdentificationRecord;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.tables.IdentificationColumns;
import com.pelnenor.ncheck.logging.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IdentificationRecordDao extends BaseDao<IdentificationRecord> {

	/**
	 * Tag passed to AppLogger for the delete and password log messages.
	 */
	private final static String logTag = "l";


	public IdentificationRecordDao(DaoManager ncDatabase) {
		super(ncDatabase);
	}

	/**
	 * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails; a record
	 * whose id is -1 has no id column written, as toContentValues shows.
	 */
	public long insertRecord(IdentificationRecord record) {
		return getDatabase().getWritableDatabase().insert("IdentificationRecord", null, toContentValues(record));
	}

	/**
	 * Maps the cursor's current row, so the caller must have positioned the cursor first; Image is
	 * read only for Face, Fp and Iris rows, so other types come back without an image even if the
	 * column holds data.
	 */
	public IdentificationRecord readFullRecord(Cursor cursor) {
		IdentificationRecord identificationRecord = new IdentificationRecord();
		identificationRecord.setId(getLong(cursor, IdentificationColumns.IdentificationRecordId));
		identificationRecord.setIdentificationValue(getBlob(cursor, IdentificationColumns.IdentificationValue));
		// The type is stored as an integer code and turned back into the enum through
		// getEnumValue.
		identificationRecord.setIdType(IdentificationType.getEnumValue((int) getLong(cursor, IdentificationColumns.IdentificationType)));
		if (identificationRecord.getIdType() == IdentificationType.Face ||
				identificationRecord.getIdType() == IdentificationType.Fp ||
				identificationRecord.getIdType() == IdentificationType.Iris) {
			identificationRecord.setImage(getBlob(cursor, IdentificationColumns.Image));
		}
		identificationRecord.setUserId(getLong(cursor, IdentificationColumns.UserId));
		return identificationRecord;
	}

	/**
	 * A null projection fetches all columns, including Image, which readFullRecord reads for
	 * biometric types; user id and type code are both bound as string arguments, e.g. user 7 gives
	 * the first argument "7".
	 */
	public List<IdentificationRecord> getRecordsByUserAndType(long userId, IdentificationType type) {
		List<IdentificationRecord> identificationRecordList = new ArrayList<IdentificationRecord>();
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		Cursor cursor = db.query("IdentificationRecord", null,
				IdentificationColumns.UserId.name() + " = ? AND "
						+ IdentificationColumns.IdentificationType.name() + " = ? ",
				new String[] { String.valueOf(userId), String.valueOf(type.getValue()) }, null, null, null);
		while (cursor.moveToNext()) {
			identificationRecordList.add(readFullRecord(cursor));
		}

		return identificationRecordList;
	}

	/**
	 * fullRecord only chooses the mapper here, because all columns are fetched either way;
	 * getRecordsForUser also narrows the projection.
	 */
	public List<IdentificationRecord> getUserRecords(long userId, boolean fullRecord) {
		List<IdentificationRecord> list = new ArrayList<IdentificationRecord>();
		SQLiteDatabase sqLiteDatabase = getDatabase().getReadableDatabase();
		Cursor cursor = sqLiteDatabase.query("IdentificationRecord", null,
				IdentificationColumns.UserId.name() + " = ?",
				new String[]{String.valueOf(userId)}, null, null, null);

		while (cursor.moveToNext()) {
			list.add(fullRecord ? readFullRecord(cursor) : readBasicRecord(cursor));
		}
		return list;
	}

	/**
	 * Only the type is filtered in SQL, and each Barcode row's blob is compared with value by
	 * Arrays.equals, so each matching row adds its user id and a user with two equal rows appears
	 * twice; a null value matches only rows whose blob is null.
	 */
	public List<Long> getUserIdsByBarcode(byte[] value) {
		List<Long> ids = new ArrayList<Long>();
		SQLiteDatabase sqLiteDatabase = getDatabase().getReadableDatabase();
		Cursor cursor = sqLiteDatabase.query("IdentificationRecord",
				new String[]{IdentificationColumns.UserId.name(), IdentificationColumns.IdentificationValue.name()},
				IdentificationColumns.IdentificationType.name() + " = ?",
				new String[]{String.valueOf(IdentificationType.Barcode.getValue())}, null, null, null, null);
		while (cursor.moveToNext()) {
			if (Arrays.equals(value, cursor.getBlob(cursor.getColumnIndex(IdentificationColumns.IdentificationValue.name())))) {
				ids.add(getLong(cursor, IdentificationColumns.UserId));
			}
		}
		cursor.close();
		return ids;
	}

	/**
	 * Deletes by record id and logs the count; the result is rowsDeleted >= 0, so an id with no
	 * row (0 deleted) still returns true.
	 */
	@Override
	public boolean delete(long id) {
		SQLiteDatabase sqLiteDatabase = getDatabase().getWritableDatabase();
		int rowsDeleted = sqLiteDatabase.delete(
				"IdentificationRecord",
				IdentificationColumns.IdentificationRecordId.name() + " = ? ",
				new String[] { String.valueOf(id) });
		AppLogger.logInfo(logTag, "Deleted Rows: " + rowsDeleted);
		return (rowsDeleted >= 0);
	}

	/**
	 * Same mapping as readFullRecord without touching Image, so it works with projections that
	 * leave Image out, as getRecordsForUser does when fullRecord is false.
	 */
	public IdentificationRecord readBasicRecord(Cursor cursor) {
		IdentificationRecord identificationRecord = new IdentificationRecord();
		identificationRecord.setId(getLong(cursor, IdentificationColumns.IdentificationRecordId));
		identificationRecord.setIdentificationValue(getBlob(cursor, IdentificationColumns.IdentificationValue));
		identificationRecord.setIdType(IdentificationType.getEnumValue((int) getLong(cursor,
				IdentificationColumns.IdentificationType)));
		identificationRecord.setUserId(getLong(cursor, IdentificationColumns.UserId));
		return identificationRecord;
	}

	/**
	 * Removes only the user's Face, Fp and Iris rows, one delete call per id, and leaves password,
	 * barcode and RFID rows; deleteByUserId removes them all in one statement.
	 */
	public void deleteTemplates(long userId) {
		for (long id : getBiometricRecordIds(userId)) {
			delete(id);
		}
	}

	/**
	 * The projection has the single id column, so getLong(0) reads the record id; the OR group is
	 * in parentheses so the user filter applies to all three types.
	 */
	public List<Long> getBiometricRecordIds(long userId) {
		List<Long> list = new ArrayList<Long>();
		SQLiteDatabase sqLiteDatabase = getDatabase().getReadableDatabase();
		Cursor cursor = sqLiteDatabase.query("IdentificationRecord",
				new String[]{IdentificationColumns.IdentificationRecordId.name()},
				IdentificationColumns.UserId.name() + " = ? AND ("
				+ IdentificationColumns.IdentificationType.name() + " = ? OR "
				+ IdentificationColumns.IdentificationType.name() + " = ? OR "
				+ IdentificationColumns.IdentificationType.name() + " = ?)",
				new String[] { String.valueOf(userId), String.valueOf(IdentificationType.Face.getValue()),
				String.valueOf(IdentificationType.Fp.getValue()), String.valueOf(IdentificationType.Iris.getValue()) },
				null, null, null);
		while (cursor.moveToNext()) {
			list.add(cursor.getLong(0));
		}
		return list;
	}

	/**
	 * Image is projected only for full records, so basic reads skip the image blobs; selection and
	 * arguments are the same in both branches.
	 */
	public List<IdentificationRecord> getRecordsForUser(long userId, boolean fullRecord) {
		List<IdentificationRecord> recordList = new ArrayList<IdentificationRecord>();
		SQLiteDatabase database = getDatabase().getReadableDatabase();
		String[] projection = null;
		String selection = null;
		String[] arguments = null;
		if (fullRecord) {
			projection = new String[]{
					IdentificationColumns.IdentificationRecordId.name(),
					IdentificationColumns.IdentificationType.name(),
					IdentificationColumns.IdentificationValue.name(),
					IdentificationColumns.UserId.name(),
					IdentificationColumns.Image.name(),
			};
			selection = IdentificationColumns.UserId.name() + " = ?";
			arguments = new String[] { String.valueOf(userId) };
		}
		else {
			projection = new String[]{
					IdentificationColumns.IdentificationRecordId.name(),
					IdentificationColumns.IdentificationType.name(),
					IdentificationColumns.IdentificationValue.name(),
					IdentificationColumns.UserId.name(),
			};
			selection = IdentificationColumns.UserId.name() + " = ?";
			arguments = new String[] { String.valueOf(userId) };
		}
		Cursor cursor = database.query("IdentificationRecord",
				projection,
				selection,
				arguments,
				null, null, null, null);
		while (cursor.moveToNext()) {
			recordList.add(fullRecord? readFullRecord(cursor) : readBasicRecord(cursor));
		}
		return recordList;
	}

	/**
	 * Same scan as getUserIdsByBarcode but for RfidTag rows: every row of that type is read and
	 * compared byte by byte with rfidTag.
	 */
	public List<Long> getUserIdsByRfidTag(byte[] rfidTag) {
		List<Long> ids = new ArrayList<Long>();
		SQLiteDatabase sqLiteDatabase = getDatabase().getReadableDatabase();
		String[] projection = {
				IdentificationColumns.UserId.name(),
				IdentificationColumns.IdentificationValue.name()
		};

		String selection = IdentificationColumns.IdentificationType.name() + " = ?";

		String[] arguments = { String.valueOf(IdentificationType.RfidTag.getValue()) };
		Cursor cursor = sqLiteDatabase.query("IdentificationRecord",
				projection, selection,
				arguments,
				null, null, null, null);
		while (cursor.moveToNext()) {
			if (Arrays.equals(rfidTag, cursor.getBlob(cursor.getColumnIndex(IdentificationColumns.IdentificationValue.name())))) {
				ids.add(getLong(cursor, IdentificationColumns.UserId));
			}
		}
		cursor.close();
		return ids;
	}

	/**
	 * Writes every column from toContentValues to the row with the record's id; the update count
	 * is compared with -1, so a count of 0 also gives true.
	 */
	public boolean updateRecord(IdentificationRecord record) {
		return getDatabase().getWritableDatabase().update("IdentificationRecord",
				toContentValues(record), IdentificationColumns.IdentificationRecordId.name() + " = ?",
				new String[]{String.valueOf(record.getId())}) != -1;
	}

	/**
	 * An id of -1 marks a record not yet stored, so IdentificationRecordId is left out and insert
	 * does not write an id; for example, a new record with id -1 gives values holding only value,
	 * type, image and user id. Image is put even when null.
	 */
	public ContentValues toContentValues(IdentificationRecord record) {
		ContentValues contentValues = new ContentValues();
		if (record.getId() != -1L) {
			contentValues.put(IdentificationColumns.IdentificationRecordId.name(), record.getId());
		}
		contentValues.put(IdentificationColumns.IdentificationValue.name(), record.getIdentificationValue());
		contentValues.put(IdentificationColumns.IdentificationType.name(), record.getIdType().getValue());
		contentValues.put(IdentificationColumns.Image.name(), record.getImage());
		contentValues.put(IdentificationColumns.UserId.name(), record.getUserId());
		return contentValues;
	}

	/**
	 * Removes every identification row of the user whatever its type, and only logs how many rows
	 * went.
	 */
	public void deleteByUserId(long userId) {
		SQLiteDatabase sqLiteDatabase = getDatabase().getWritableDatabase();
		int rowsDeleted = sqLiteDatabase.delete(
				"IdentificationRecord",
				IdentificationColumns.UserId.name() + " = ? ",
				new String[] { String.valueOf(userId) });
		AppLogger.logInfo(logTag, "Deleted Rows: " + rowsDeleted);
	}

	/**
	 * Only Password, WebUiAdminPassword, Barcode and RfidTag are handled; for any other type the
	 * cursor stays null and -1 is returned with nothing written.
	 */
	public long savePassword(IdentificationRecord record) {
		SQLiteDatabase database = getDatabase().getReadableDatabase();
		Cursor cursor = null;
		if (record.getIdType() == IdentificationType.Password ||
				record.getIdType() == IdentificationType.WebUiAdminPassword ||
				record.getIdType() == IdentificationType.Barcode ||
				record.getIdType() == IdentificationType.RfidTag) {
			cursor = database.query("IdentificationRecord", null,
					IdentificationColumns.UserId.name() + " = ? AND "
						+ IdentificationColumns.IdentificationType.name() + " = ?",
					new String[] { String.valueOf(record.getUserId()), String.valueOf(record.getIdType().getValue()) },
					null, null, null);
		}

		if (cursor != null) {
			// When a row for this user and type exists, its id is kept and returned even if the
			// update fails; otherwise the record is inserted and the new row id, or -1, is
			// returned.
			if (cursor.moveToFirst()){
				// Starting from the stored row keeps its id, type, user and image, so only the
				// identification value changes in the update.
				IdentificationRecord identificationRecord = readFullRecord(cursor);
				identificationRecord.setIdentificationValue(record.getIdentificationValue());
				boolean updated = updateRecord(identificationRecord);
				AppLogger.logInfo(logTag, updated ? "Old password updated!" : "Could not update password!");
				return identificationRecord.getId();
			} else {
				long insertedId = insertRecord(record);
				AppLogger.logInfo(logTag,  insertedId > 0 ? "New password added!" : "Could not add password!");
				return insertedId;
			}
		}
		return -1l;
	}

	/**
	 * Collects the ids of WebUiAdminPassword rows for all users, with no user filter.
	 */
	public List<Long> getWebUiAdminPasswordIds() {
		List<Long> list = new ArrayList<Long>();
		SQLiteDatabase database = getDatabase().getReadableDatabase();
		Cursor cursor = database.query("IdentificationRecord", null,
				IdentificationColumns.IdentificationType.name() + " = ?",
				new String[] { String.valueOf(IdentificationType.WebUiAdminPassword.getValue()) },
				null, null, null);
		while (cursor.moveToNext()) {
			list.add(getLong(cursor, IdentificationColumns.IdentificationRecordId));
		}
		return list;
	}

	/**
	 * Looks up the Password row of user id 1 and returns the first match, or null when there is
	 * none.
	 */
	public IdentificationRecord getPasswordRecord() {
		SQLiteDatabase database = getDatabase().getReadableDatabase();
		Cursor cursor = database.query("IdentificationRecord", null,
				IdentificationColumns.IdentificationType.name() + " = ? AND "
						+ IdentificationColumns.UserId.name() + " = ?",
				new String[] {
						String.valueOf(IdentificationType.Password.getValue()),
						String.valueOf(1)
				}, null, null, null);
		if (cursor.moveToFirst()){
			return readFullRecord(cursor);
		}
		return null;
	}

}
