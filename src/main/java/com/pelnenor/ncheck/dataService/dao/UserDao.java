/*
 * Maps User objects to and from the "User" SQLite table and coordinates related tables through
 * sibling DAOs reached from the base class. Reads go through readUser, which copies the current
 * cursor row into a new User, and writes go through toContentValues, which builds the column map
 * used by both insert and update. Identification records, group links, error-modality entries and
 * event logs are handled by delegating to the DAOs from getIdentificationRecordDao,
 * getUserGroupDao, getErrorModalityDao and getEventLogDao. Every query closes its cursor in a
 * finally block, so early returns inside the try still release it.
 */
package com.pelnenor.ncheck.dataService.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenor.ncheck.dataService.bo.IdentificationRecord;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.UserGroup;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.common.UserStatus;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.tables.UserColumns;
import com.pelnenor.ncheck.dataService.tables.UserGroupColumns;
import com.pelnenor.ncheck.dataService.db.column.IdColumn;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.logging.AppLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserDao extends BaseDao<User> {

	private static final String TAG = "t";

	public UserDao(DaoManager daoManager) {
		super(daoManager);
	}

	/**
	 * The cursor must already sit on a row. Status is stored as an integer and turned back into a
	 * UserStatus. The photo blob is read only when includePhoto is set, and every finder in this
	 * class goes through readUserWithPhoto, so they all load it.
	 */
	private User readUser(Cursor cursor, boolean includePhoto) {
		User user = new User();
		user.setCustomerId(getLong(cursor, UserColumns.CustomerId));
		user.setUserId(getLong(cursor, UserColumns.UserId));
		user.setSystemId(getString(cursor, UserColumns.SystemId));
		user.setLoginName(getString(cursor, UserColumns.LoginName));
		user.setEmailAddress(getString(cursor, UserColumns.Email));
		user.setFirstName(getString(cursor, UserColumns.FirstName));
		user.setLastName(getString(cursor, UserColumns.LastName));
		if (includePhoto) {
			user.setPhoto(getBlob(cursor, UserColumns.Photo));
		}
		user.setStatus(UserStatus.getEnumValue((int) getLong(cursor, UserColumns.Status)));
		user.setCreatedDate(getDate(cursor, UserColumns.CreatedDate));
		user.setModifiedDate(getDate(cursor, UserColumns.ModifiedDate));
		user.setLongField1(getLong(cursor, UserColumns.LongField1));
		user.setLongField2(getLong(cursor, UserColumns.LongField2));
		user.setLongField3(getLong(cursor, UserColumns.LongField3));
		user.setLongField4(getLong(cursor, UserColumns.LongField4));
		user.setLongField5(getLong(cursor, UserColumns.LongField5));
		user.setStringField1(getString(cursor, UserColumns.StringField1));
		user.setStringField2(getString(cursor, UserColumns.StringField2));
		user.setStringField3(getString(cursor, UserColumns.StringField3));
		user.setStringField4(getString(cursor, UserColumns.StringField4));
		user.setStringField5(getString(cursor, UserColumns.StringField5));

		user.setDisablePassword(getBoolean(cursor, UserColumns.DisablePassword));
		return user;
	}

	/**
	 * Returns the row ID from SQLiteDatabase.insert, which is -1 when the insert fails.
	 */
	public long insertUser(User user) {
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		ContentValues values = toContentValues(user);
		return db.insert("User", null, values);
	}

	public User readUserWithPhoto(Cursor cursor) {
		return readUser(cursor, true);
	}


	/**
	 * Uses a bound argument rather than concatenating the name, and returns only the first
	 * matching row, or null when none matches.
	 */
	public User findUserByLoginName(String loginName) {
		String loginNameColumn = UserColumns.LoginName.toString();
		String selection = loginNameColumn + " = ?";
		String[] args = { loginName };
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		Cursor cursor = db.query("User", null /*all columns*/, selection, args, null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return readUserWithPhoto(cursor);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	public List<IdentificationRecord> getIdentificationRecords(long userId, IdentificationType idType) {
		return getIdentificationRecordDao().getRecordsByUserAndType(userId, idType);
	}

	public List<IdentificationRecord> getIdentificationRecordsByFlag(long userId, boolean disablePassword)
	{
		return getIdentificationRecordDao().getUserRecords(userId, disablePassword);
	}

	/**
	 * Face, Fp and Iris records go through insertRecord and reach the result only with a positive
	 * ID. Barcode, RfidTag, WebUiAdminPassword and Password go through savePassword and are added
	 * whatever ID comes back. Other types are skipped.
	 */
	public List<IdentificationRecord> saveIdentificationRecords(List<IdentificationRecord> identificationRecords) {
		List<IdentificationRecord> ret = new ArrayList<>();
		for (IdentificationRecord record : identificationRecords) {
			switch (record.getIdType()) {
			case Face:
			case Fp:
			case Iris:
				long identificationId = getIdentificationRecordDao().insertRecord(record);
				AppLogger.logInfo(TAG, "Inserted Id:" + identificationId);

				if (identificationId > 0) {
					record.setId(identificationId);
					ret.add(record);
				}

				break;
			case Barcode:
			case RfidTag:
			case WebUiAdminPassword:
			case Password:
				long id = getIdentificationRecordDao().savePassword(record);
				record.setId(id);
				ret.add(record);
			default:
				break;
			}

			// This runs for every record whatever the outcome of the save above. For example, an
			// Fp record whose insert returns -1 is left out of the result, but an unidentified ID
			// of 7 still deletes error-modality entry 7.
			long unregId = record.getUnidentifiedId();
			if(unregId>=0){
				getErrorModalityDao().delete(unregId);
			}
		}
		return ret;
	}

	@Override
	public boolean delete(long key) {
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		int affectedRows = db.delete("User", UserColumns.UserId.name() + " = ? ", new String[] {String.valueOf(key)});
		AppLogger.logInfo(TAG, "Deleted Rows: " + affectedRows);
		return affectedRows >=0;
	}

	public User findUserById(long userId) {
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		Cursor cursor = db.query("User", null, UserColumns.UserId.name() + " = ?", new  String[] { String.valueOf(userId) }, null, null, null);
		try {
			if (cursor.moveToFirst()){
				return readUserWithPhoto(cursor);
			}else {
				return null;
			}
		} finally {
			cursor.close();
		}	}

	/**
	 * Rewrites every column built by toContentValues on the row with the user's ID. Null dates are
	 * left out of that map, so the stored dates stay unchanged. The result is false only when
	 * update reports -1.
	 */
	public boolean updateUser(User user) {
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		ContentValues values = toContentValues(user);
		long affectedRows = db.update("User", values, UserColumns.UserId.name() + " = ?", new String[] { String.valueOf(user.getUserId()) });
		if (affectedRows == -1) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Passes each ID to the identification-record DAO's delete and returns false at the first
	 * failure. Earlier deletions are not undone here. An empty list returns true.
	 */
	public boolean deleteUsers(List<Long> deleteUserList) {
		for (long userId : deleteUserList) {
			boolean result = getIdentificationRecordDao().delete(userId);
			if (!result) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A UserId of -1 marks an unassigned ID, so the column is left out and the database supplies
	 * the value on insert. getStatus must not be null, because getValue is called on it.
	 */
	public ContentValues toContentValues(User user) {
		ContentValues values = new ContentValues();
		values.put(UserColumns.CustomerId.name(), user.getCustomerId());
		if (user.getUserId() != -1L) {
			values.put(UserColumns.UserId.name(), user.getUserId());
		}
		values.put(UserColumns.SystemId.name(), user.getSystemId());
		values.put(UserColumns.LoginName.name(), user.getLoginName());
		values.put(UserColumns.Email.name(), user.getEmailAddress());
		values.put(UserColumns.FirstName.name(), user.getFirstName());
		values.put(UserColumns.LastName.name(), user.getLastName());
		// Put even when null, so an update with no photo set stores null over an existing photo.
		values.put(UserColumns.Photo.name(), user.getPhoto());
		values.put(UserColumns.Status.name(), user.getStatus().getValue());
		if (user.getCreatedDate() != null) {
			values.put(UserColumns.CreatedDate.name(), DateUtils.formatDateTimeMillis(user.getCreatedDate()));
		}

		if (user.getModifiedDate() != null) {
			values.put(UserColumns.ModifiedDate.name(), DateUtils.formatDateTimeMillis(user.getModifiedDate()));
		}

		values.put(UserColumns.LongField1.name(), user.getLongField1());
		values.put(UserColumns.LongField2.name(), user.getLongField2());
		values.put(UserColumns.LongField3.name(), user.getLongField3());
		values.put(UserColumns.LongField4.name(), user.getLongField4());
		values.put(UserColumns.LongField5.name(), user.getLongField5());
		values.put(UserColumns.StringField1.name(), user.getStringField1());
		values.put(UserColumns.StringField2.name(), user.getStringField2());
		values.put(UserColumns.StringField3.name(), user.getStringField3());
		values.put(UserColumns.StringField4.name(), user.getStringField4());
		values.put(UserColumns.StringField5.name(), user.getStringField5());
		values.put(UserColumns.DisablePassword.name(), user.isDisablePassword());
		return values;
	}

	/**
	 * Each row of the link table yields one group lookup. The ID is narrowed to int before it is
	 * passed to the group DAO, and groups are returned in cursor order.
	 */
	public List<UserGroup> getUserGroups(long userId) {
		List<UserGroup> userGroupList = new ArrayList<>();
		String tableName = "UserToUserGroup";
		String selection = IdColumn.UserId.name() + " = ?";
		String[] selectionArgs ={ String.valueOf(userId) };
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		Cursor cursor = db.query(tableName, null, selection, selectionArgs, null, null, null,null);
		try {
			while(cursor.moveToNext()){
				int groupId  = (int) getLong(cursor, UserGroupColumns.UserGroupId);
				UserGroup userGroup = getUserGroupDao().getUserGroup(groupId);
				userGroupList.add(userGroup);
			}
		} finally {
			cursor.close();
		}
		return userGroupList;
	}

	/**
	 * Returns -100 when this customer already has the login name, otherwise the row ID from
	 * insertUser, where -1 means the insert failed. Callers must tell these two apart. The check
	 * and the insert are separate statements, not one transaction.
	 */
	public long insertUserIfAbsent(User user) {
		String loginNameColumn = UserColumns.LoginName.name();
		String customerIdColumn = UserColumns.CustomerId.name();
		String selection = customerIdColumn + " = ? AND " + loginNameColumn + " = " + "? ";
		String[] loginNameArgs = { String.valueOf(user.getCustomerId()),user.getLoginName()};
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		Cursor cursor = db.query("User", null, selection, loginNameArgs, null, null, null);
		boolean taken;
		try {
			taken = cursor.moveToFirst();
		} finally {
			cursor.close();
		}
		if (taken) {
			// login name already taken for this customer
			return -100;
		} else {
			// Setting -1 makes toContentValues omit UserId, so any ID on the incoming object is
			// ignored.
			user.setUserId(-1);
			return insertUser(user);
		}
	}

	/**
	 * Same query as getUserGroups, but returns the raw group IDs without looking up each group.
	 */
	public List<Long> getUserGroupIds(long userId) {
		List<Long> userGroupList = new ArrayList<>();
		String tableName = "UserToUserGroup";
		String selection = IdColumn.UserId.name() + " = ?";
		String[] selectionArgs ={ String.valueOf(userId) };
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		Cursor cursor = db.query(tableName, null, selection, selectionArgs, null, null, null,null);
		try {
			while(cursor.moveToNext()){
				Long groupId  =  getLong(cursor, UserGroupColumns.UserGroupId);
				userGroupList.add(groupId);
			}
		} finally {
			cursor.close();
		}
		return userGroupList;
	}

	/**
	 * Limits rows to one customer, leaves out the row whose UserId is 1, and takes the first row
	 * by ModifiedDate descending.
	 */
	public User findLatestUser(long tenantId) {
		String selection = UserColumns.CustomerId.name() + " = ? " + " AND " + UserColumns.UserId + " != ?";
		String[] selectionArgs ={String.valueOf(tenantId), String.valueOf(1)};
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		Cursor cursor = db.query("User", null, selection, selectionArgs, null, null, UserColumns.ModifiedDate.name() + " DESC");
		try {
			if (cursor.moveToFirst()){
				return readUserWithPhoto(cursor);
			}else {
				return null;
			}
		} finally {
			cursor.close();
		}
	}

	// Soft delete: the row stays, its login name is freed and linked data is removed
	public boolean markUserDeleted(long userId) {
		// The whole row is loaded so that updateUser writes back every column, not just the
		// changed ones.
		User user = findUserById(userId);
		if (user != null) {
			user.setStatus(UserStatus.Deleted);
			String loginName = user.getLoginName();
			if(loginName!=null)
			{
				// The suffix frees the original name for the customer-plus-login check in
				// insertUserIfAbsent. For example, "anna" becomes "anna_" + "DELETED_" + the
				// current timestamp.
				loginName += ("_DELETED_" + DateUtils.DATE_TIME_FORMAT.format(new Date()));
				user.setLoginName(loginName);
			}
			user.setStringField1("");
			user.setModifiedDate(new Date(System.currentTimeMillis()));
			// The update result is ignored, so true is returned whenever the user exists. Group
			// links, identification records and event logs are cleaned up only after the row has
			// been rewritten.
			updateUser(user);
			getUserGroupDao().removeUserFromAllGroups(userId);
			getIdentificationRecordDao().deleteByUserId(userId);
			getEventLogDao().markUserLogsDeleted(userId);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Unlike findLatestUser, this has no customer filter or ID exclusion, so soft-deleted users
	 * can be returned.
	 */
	public User getLatestUser() {
		String sortBy = UserColumns.ModifiedDate.name() + " DESC ";
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		Cursor cursor = db.query("User" , null, null, null, null, null, sortBy);
		try {
			if (cursor.moveToFirst()){
				return readUserWithPhoto(cursor);
			}else {
				return null;
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Only two columns are fetched because the count needs only the number of rows whose Status
	 * equals Active's integer value.
	 */
	public int countActiveUsers() {
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		String table = "User";
		String[] columns =  new String[]{UserColumns.UserId.name(),UserColumns.Status.name()};
		String selection = UserColumns.Status.name() + "= ?";
		String[] selectionArgs =  new String[] {String.valueOf(UserStatus.Active.getValue())};
		Cursor cursor = db.query(table, columns, selection, selectionArgs, null, null, null, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Counts every row, including users soft-deleted by markUserDeleted, because their rows are
	 * kept.
	 */
	public int countUsers() {
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		String table = "User";
		Cursor cursor = db.query(table, null, null, null, null, null, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}
}
