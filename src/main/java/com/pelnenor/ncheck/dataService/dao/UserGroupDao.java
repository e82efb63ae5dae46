/*
 * Reads and writes user groups in the app's SQLite database, together with the UserToUserGroup
 * membership links and the TaskToUserGroup schedule links that hang off them. Group rows are
 * turned into UserGroup objects by cursorToUserGroup and back into column values by
 * toContentValues, and most queries and updates go through those two methods. Schedule reads
 * resolve the referenced task and group through the task and user-group DAO accessors, and user
 * rows are read through the user DAO. The two active-user methods run shared queries from Queries
 * and then set each row's online flag. Reads use the readable database and changes use the
 * writable one, both taken from getDatabase().
 */
package com.pelnenor.ncheck.dataService.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenor.ncheck.dataService.bo.Task;
import com.pelnenor.ncheck.dataService.bo.TaskToUserGroupShedule;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.UserGroup;
import com.pelnenor.ncheck.dataService.bo.UserGroupWithTasks;
import com.pelnenor.ncheck.dataService.bo.common.UserGroupRole;
import com.pelnenor.ncheck.dataService.bo.common.UserStatus;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.attendance.query.EventLogQueries.Queries;
import com.pelnenor.ncheck.dataService.taskLinks.TaskToUserColumns;
import com.pelnenor.ncheck.dataService.db.column.IdColumn;
import com.pelnenor.ncheck.dataService.tables.UserColumns;
import com.pelnenor.ncheck.dataService.tables.UserGroupColumns;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.logging.AppLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class UserGroupDao extends BaseDao<UserGroup> {
	/**
	 * Log tag passed to AppLogger by delete and updateTaskSchedules.
	 */
	private static final String TAG = "s";

	public UserGroupDao(DaoManager daoManager) {
		super(daoManager);
	}

	/**
	 * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails. When the
	 * group's id is -1, toContentValues leaves the id column out of the inserted values.
	 */
	public long insertUserGroup(UserGroup userGroup) {
		return getDatabase().getWritableDatabase().insert("UserGroup", null, toContentValues(userGroup));
	}

	/**
	 * The group is loaded before the link query, so it is fetched even when no link exists. Only
	 * the first TaskToUserGroup row matching both the task id and the group id is used. The method
	 * returns null when there is no such row. Otherwise it returns a schedule holding the loaded
	 * task and group, the flag and string read from the link row, and the time window.
	 */
	public TaskToUserGroupShedule getTaskShedule(Long userGroupId, Long TaskId){
		UserGroup userGroup = getUserGroupDao().getUserGroup(userGroupId);
		TaskToUserGroupShedule result = null;

		SQLiteDatabase db = getDatabase().getReadableDatabase();
		Cursor result1 = db.query(
				"TaskToUserGroup",
				null,
				TaskToUserColumns.TaskId.name() + " = ? AND " + TaskToUserColumns.UserGroupId.name() + " =?",
				new String[] { String.valueOf(TaskId), String.valueOf(userGroupId) },
				null, null, null);

		if (result1.moveToFirst()) {
			result = new TaskToUserGroupShedule();
			Task task = getTaskDao().getTask(TaskId);

			Long sheduleFlag = this.getLong(result1, TaskToUserColumns.SheduleFlag);
			String sheduleString = this.getString(result1, TaskToUserColumns.SheduleString);

			result.setTask(task);
			result.setUserGroup(userGroup);
			result.setSheduleFlag(sheduleFlag);
			result.setSheduleString(sheduleString);

			boolean timeRestricted = this.getBoolean(result1, TaskToUserColumns.timeRestricted);

			result.setTimeRestricted(timeRestricted);

			// Start and end are converted from stored dates to ISO strings only for
			// time-restricted links. Unrestricted links get null for both, so callers can test the
			// strings rather than the flag.
			if (timeRestricted) {
				Date start = this.getDate(result1, TaskToUserColumns.startTime);
				Date end = this.getDate(result1, TaskToUserColumns.endTime);
				result.setStart(DateUtils.formatIso(start));
				result.setEnd(DateUtils.formatIso(end));
			} else {
				result.setStart(null);
				result.setEnd(null);
			}

		}
		result1.close();

		return result;
	}

	/**
	 * Reads the row the cursor is already positioned on, so the caller must move the cursor first.
	 * The stored role integer is narrowed to int and mapped back through
	 * UserGroupRole.getEnumValue. This is the inverse of toContentValues.
	 */
	public UserGroup cursorToUserGroup(Cursor cursor) {
		UserGroup userGroup = new UserGroup();

		userGroup.setCustomerId(getLong(cursor, UserGroupColumns.CustomerId));
		userGroup.setUserGroupId(getLong(cursor, UserGroupColumns.UserGroupId));
		userGroup.setSystemId(getString(cursor, UserGroupColumns.SystemId));
		userGroup.setName(getString(cursor, UserGroupColumns.Name));
		userGroup.setDescription(getString(cursor, UserGroupColumns.Description));
		userGroup.setCreatedDate(getDate(cursor, UserGroupColumns.CreatedDate));
		userGroup.setModifiedDate(getDate(cursor, UserGroupColumns.ModifiedDate));
		userGroup.setRole(UserGroupRole.getEnumValue((int) getLong(cursor, UserGroupColumns.UserGroupRole)));
		userGroup.setLongField1(getLong(cursor, UserGroupColumns.LongField1));
		userGroup.setLongField2(getLong(cursor, UserGroupColumns.LongField2));
		userGroup.setLongField3(getLong(cursor, UserGroupColumns.LongField3));
		userGroup.setLongField4(getLong(cursor, UserGroupColumns.LongField4));
		userGroup.setLongField5(getLong(cursor, UserGroupColumns.LongField5));
		userGroup.setStringField1(getString(cursor, UserGroupColumns.StringField1));
		userGroup.setStringField2(getString(cursor, UserGroupColumns.StringField2));
		userGroup.setStringField3(getString(cursor, UserGroupColumns.StringField3));
		userGroup.setStringField4(getString(cursor, UserGroupColumns.StringField4));
		userGroup.setStringField5(getString(cursor, UserGroupColumns.StringField5));

		return userGroup;
	}

	/**
	 * Matches on the role's numeric value across all customers and returns the first matching row,
	 * or null when no group has that role.
	 */
	public UserGroup getUserGroupByRole(UserGroupRole userGroupRole) {
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		Cursor cursor = db.query(
				"UserGroup",
				null,
				UserGroupColumns.UserGroupRole.name() + " = ? ",
				new String[] { String.valueOf(userGroupRole.getValue()) },
				null, null, null);

		if (cursor.moveToFirst()) {
			UserGroup obj = cursorToUserGroup(cursor);
			cursor.close();
			return obj;
		}
		else {
			cursor.close();
			return null;
		}
	}
	/**
	 * Despite its name, filterString is bound as the UserGroupId parameter. The active status
	 * value is formatted straight into the SQL text, and the group id is passed as a bound
	 * argument. The MAX result is aliased so its column carries the name that getDate is given.
	 * EPOCH is returned only when the cursor yields no row.
	 */
	public Date getLastActiveUserModifiedDate(String filterString) {
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		String sql = String.format("SELECT Max(ModifiedDate) as ModifiedDate  FROM   UserToUserGroup  JOIN   User  ON   UserToUserGroup.UserId = User.UserId  WHERE  UserToUserGroup.UserGroupId = ? AND User.Status = %s",
				String.valueOf(UserStatus.Active.getValue()));

		Cursor cursor = db.rawQuery(sql, new String[]{ filterString });

		if (cursor.moveToFirst()) {
			Date modifiedDate = getDate(cursor,UserColumns.ModifiedDate);
			cursor.close();
			return modifiedDate;
		}
		else {
			cursor.close();
			return DateUtils.EPOCH;
		}
	}

	/**
	 * Reads every UserToUserGroup row and filters them in Java with List.contains, which is a
	 * linear scan of userGroupIds for each row. The HashSet removes duplicates: a user linked to
	 * groups 1 and 2, with [1, 2] requested, appears once. An empty id list yields an empty set.
	 * User ids are narrowed to int.
	 */
	public HashSet<Integer> getUserIdsInGroups(List<Long> userGroupIds) {
		List<Integer> userIds = new ArrayList<Integer>();
		HashSet<Integer> userIds2 = new HashSet<Integer>();
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		Cursor cursor = db.query(
				"UserToUserGroup",
				null,
				null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			int userId = (int) getLong(cursor, IdColumn.UserId);
			long ugId = getLong(cursor, UserGroupColumns.UserGroupId);
			if (userGroupIds.contains(ugId)) {
				userIds2.add(userId);
				userIds.add(userId);
			}
		}
		cursor.close();

		return userIds2;
	}

	/**
	 * Returns every group of the customer that has the given role, in the order the query returns
	 * them, or an empty list when none match.
	 */
	public List<UserGroup> getUserGroupsByRole(long customerId, UserGroupRole userGroupRole) {
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		List<UserGroup> userGroups = new ArrayList<UserGroup>();
		Cursor cursor = db.query(
				"UserGroup",
				null,
				UserGroupColumns.CustomerId.name() + " = ? AND " + UserGroupColumns.UserGroupRole.name() + " = ? ",
				new String[] { String.valueOf(customerId), String.valueOf(userGroupRole.getValue()) },
				null, null, null);

		while (cursor.moveToNext()) {
			UserGroup userGroup = cursorToUserGroup(cursor);
			userGroups.add(userGroup);
		}
		return  userGroups;
	}

	/**
	 * Builds one schedule for each TaskToUserGroup row of the task. The task is fetched again for
	 * each row, and the group is resolved from the row's UserGroupId.
	 */
	public List<TaskToUserGroupShedule> getTaskSchedules(Long taskId) {
		List<TaskToUserGroupShedule> result = new ArrayList<TaskToUserGroupShedule>();

		SQLiteDatabase db = getDatabase().getReadableDatabase();
		Cursor result1 = db.query(
				"TaskToUserGroup",
				null,
				TaskToUserColumns.TaskId.name() + " = ?",
				new String[]{String.valueOf(taskId)},
				null, null, null);

		while (result1.moveToNext()) {
			TaskToUserGroupShedule shedule = new TaskToUserGroupShedule();
			Task task = getTaskDao().getTask(taskId);

			long userGroupId = this.getLong(result1, TaskToUserColumns.UserGroupId);

			UserGroup userGroup = getUserGroupDao().getUserGroup(userGroupId);
			Long sheduleFlag = this.getLong(result1, TaskToUserColumns.SheduleFlag);
			String sheduleString = this.getString(result1, TaskToUserColumns.SheduleString);

			shedule.setTask(task);
			shedule.setUserGroup(userGroup);
			shedule.setSheduleFlag(sheduleFlag);
			shedule.setSheduleString(sheduleString);

			boolean timeRestricted = this.getBoolean(result1, TaskToUserColumns.timeRestricted);

			shedule.setTimeRestricted(timeRestricted);

			// end stays null unless the link is time-restricted, so a single setEnd call covers
			// both branches.
			String end = null;
			if (timeRestricted) {
				Date start = this.getDate(result1, TaskToUserColumns.startTime);
				Date end1 = this.getDate(result1, TaskToUserColumns.endTime);
				shedule.setStart(DateUtils.formatIso(start));
				end = DateUtils.formatIso(end1);
			} else {
				shedule.setStart(null);
			}
			shedule.setEnd(end);

			result.add(shedule);
		}
		result1.close();
		return result;
	}

	/**
	 * Paging applies only when offset and portionSize are both non-negative. If either is
	 * negative, all groups of the customer are returned. Both branches sort by UserGroupId
	 * ascending, so pages stay stable between calls.
	 */
	public List<UserGroupWithTasks> getUserGroupsWithTasks(Long customerId, int offset, int portionSize) {
		List<UserGroupWithTasks> userGroups = new ArrayList<UserGroupWithTasks>();
		SQLiteDatabase db = getDatabase().getReadableDatabase();

		String selection;
		String[] selectionArgs;
		String orderBy;
		String limit;
		if (offset >= 0 && portionSize >= 0) {
			selection = UserGroupColumns.CustomerId.name() + " = ?";
			selectionArgs = new String[] { String.valueOf(customerId)};
			orderBy = UserGroupColumns.UserGroupId.name() + " ASC ";
			// SQLite reads "LIMIT a, b" as skip a, take b. For example, offset 20 and portionSize
			// 10 give the 21st to 30th groups by id. Locale.US keeps the digits ASCII whatever the
			// device locale is.
			limit = String.format(Locale.US, "%d, %d", offset, portionSize);
		} else {
			selection = UserGroupColumns.CustomerId.name() + " = ?";
			selectionArgs = new String[] { String.valueOf(customerId)};
			orderBy = UserGroupColumns.UserGroupId.name() + " ASC ";
			limit = null;
		}

		Cursor cursor = db.query(
				"UserGroup",
				null,
				selection,
				selectionArgs,
				null, null, orderBy, limit);

		while (cursor.moveToNext()) {
			UserGroup userGroup = cursorToUserGroup(cursor);
			UserGroupWithTasks userGroup2 = new UserGroupWithTasks(userGroup);

			// Runs one extra query per group to collect its linked task ids.
			Cursor cursor2 = db.query(
					"TaskToUserGroup",
					null,
					TaskToUserColumns.UserGroupId.name() + " = ?",
					new String[] { String.valueOf(userGroup.getUserGroupId()) },
					null, null, null);
			List<Long> list2 = new ArrayList<Long>();
			while (cursor2.moveToNext()) {
				long taskId = getLong(cursor2, TaskToUserColumns.TaskId);
				// A task linked to the group by more than one row is listed once.
				if (!list2.contains(taskId))
					list2.add(taskId);
			}
			cursor2.close();
			userGroup2.setTaskIds(list2);
			userGroups.add(userGroup2);
		}
		cursor.close();
		return  userGroups;
	}

	/**
	 * Delegates to Queries.getActiveUsersFiltered and passes count before offset, matching that
	 * call's order. Each returned row is first marked offline. A row is marked online only when
	 * the caller is a super admin, the row's last event id is 1, and its task still exists.
	 */
	public List<ActiveUserView> getActiveUsers(List<Long> userGroupIds, Date currentDate, int offset, int count, String filter, boolean activeOnly, boolean onlyImages, boolean isSuperAdmin) {

		List<ActiveUserView> result1 = Queries.getActiveUsersFiltered(getDatabase().getReadableDatabase(), userGroupIds,
				currentDate, filter, onlyImages, true, count, offset);
		if(result1 != null && result1.size()>0 ) {
			for (ActiveUserView item : result1) {
				item.setIsOnline(false);
				if(isSuperAdmin){
					if(item.getLastEventId() == 1){
						Task task = getTaskDao().getTask(item.getTaskId());
						if(task != null) {
							// online when the last event falls inside the task's time window for today
							Date now = new Date(System.currentTimeMillis());
							// The window comes from DateUtils.shiftedRange, applied to the current
							// time with the task's start and span in seconds, both narrowed to
							// int. The after and before checks are strict, so a log time equal to
							// either bound does not count as online.
							Date[] datePairDefault = DateUtils.shiftedRange(now, now, (int) task.getStartTimeSeconds(), (int) task.getSpanTimeSeconds());
							Date start = datePairDefault[0];
							Date end = datePairDefault[1];

							if(item.getLastLogTime().after(start) && item.getLastLogTime().before(end)) {
								item.setIsOnline(true);
							}
						}
					}
				}
			}
		}
		return result1;
	}

	/**
	 * Deletes only the UserGroup row, leaving its link rows in the other tables untouched.
	 * SQLiteDatabase.delete returns the number of removed rows, so this returns true whenever the
	 * call completes, including when no row matched.
	 */
	@Override
	public boolean delete(long userGroupId) {
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		int result =  db.delete("UserGroup", UserGroupColumns.UserGroupId.name() + " = ? ",
				new String[] { String.valueOf(userGroupId) });
		AppLogger.logInfo(TAG, "Deleted Rows: " + result);
		return result >= 0;
	}

	// true when no user of the customer has this login name (case-insensitive)
	public boolean isLoginNameAvailable(long customerId, String loginName) {
		// Both sides are upper-cased, so "Ann" and "ANN" collide. String.valueOf turns a null
		// login name into the text "null", which is then matched literally.
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		Cursor cursor = db.query(
				"User",
				null,
				"UPPER("+UserColumns.LoginName.name() + ") = UPPER(?) AND "+UserColumns.CustomerId.name() + " = ?",
				new String[] { String.valueOf(loginName), String.valueOf(customerId) },
				null, null, null,null);

		boolean available = ! cursor.moveToFirst();
		cursor.close();
		return available;
	}

	/**
	 * Adds the listed users to the group without touching its other members. Existing links for
	 * exactly these users are deleted first, so a user who is already a member ends up with one
	 * link instead of two. The method returns false at the first failed insert, and the deletes
	 * and inserts made before that point stay in place.
	 */
	public boolean setUserGroupUsers(long userGroupId, List<Long> userIds) {
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		for(long userId : userIds) {
			db.delete("UserToUserGroup",IdColumn.UserGroupId.name() + " = ? AND "+IdColumn.UserId.name() + " = ? ",new String[] { String.valueOf(userGroupId),String.valueOf(userId)  });
		}

		for(long userId : userIds) {
			ContentValues values = new ContentValues();
			values.put(IdColumn.UserGroupId.name(), userGroupId);
			values.put(IdColumn.UserId.name(), userId);
			long ret = db.insert("UserToUserGroup", null, values);
			if (ret < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Counts distinct users, so a user in several of the listed groups counts once.
	 */
	public int countUsersInGroups(List<Long> userGroupIds) {
		return getUserIdsInGroups(userGroupIds).size();
	}

	/**
	 * Looks up a group by id and returns null when it is absent. getTaskShedule and
	 * getTaskSchedules resolve groups through the DAO's getUserGroup accessor.
	 */
	public UserGroup getUserGroup(long userGroupId) {
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		Cursor cursor = db.query(
				"UserGroup",
				null,
				UserGroupColumns.UserGroupId.name() + " = ?",
				new String[] { String.valueOf(userGroupId) },
				null, null, null);
		if (cursor.moveToFirst()) {
			UserGroup obj = cursorToUserGroup(cursor);
			cursor.close();
			return obj;
		}
		else {
			cursor.close();
			return null;
		}
	}

	/**
	 * Same online marking as getActiveUsers. The row set comes from Queries.getActiveUsers with
	 * caller-chosen ordering, and limit is passed before offset.
	 */
	public List<ActiveUserView> getActiveUsersUnfiltered(List<Long> userGroupIds, Date currentDate, int offset, int limit, String order, boolean desc, boolean onlyImages, boolean isSuperAdmin) {
		List<ActiveUserView> result1 = Queries.getActiveUsers(getDatabase().getReadableDatabase(), userGroupIds,
				currentDate, order, desc, onlyImages, limit, offset);
		if(result1 != null && result1.size()>0 ) {
			for (ActiveUserView item : result1) {
				item.setIsOnline(false);
				if(isSuperAdmin){
					if(item.getLastEventId() == 1){
						Task task = getTaskDao().getTask(item.getTaskId());
						if(task != null) {
							// online when the last event falls inside the task's time window for today
							Date now = new Date(System.currentTimeMillis());
							Date[] datePairDefault = DateUtils.shiftedRange(now, now, (int) task.getStartTimeSeconds(), (int) task.getSpanTimeSeconds());
							Date start = datePairDefault[0];
							Date end = datePairDefault[1];

							if(item.getLastLogTime().after(start) && item.getLastLogTime().before(end)) {
								item.setIsOnline(true);
							}
						}
					}
				}
			}
		}
		return result1;
	}


	/**
	 * For each user, the method finds the link row's own id and deletes by that id. Only the first
	 * matching link per user is removed, and users with no link are skipped.
	 */
	public void removeUsersFromGroup(long userGroupId, List<Long> userIds) {
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		for(Long userId : userIds) {
			Cursor cursor = db.query(
					"UserToUserGroup",
					null,
					IdColumn.UserGroupId.name() + " = ? AND "+IdColumn.UserId.name() + " = ? ",
					new String[] { String.valueOf(userGroupId),String.valueOf(userId)  },
					null, null, null, null);
			if (cursor.moveToFirst()) {
				int userGupId = (int)getLong(cursor,IdColumn.UserToUserGroupId);
				db.delete("UserToUserGroup", IdColumn.UserToUserGroupId + " = ? ", new String[] { String.valueOf(userGupId)});
			}
			cursor.close();
		}
	}

	/**
	 * Updates the row matching the group's id using the full toContentValues set. The result is
	 * compared with -1, while SQLiteDatabase.update returns the number of changed rows, so a match
	 * on zero rows still yields true.
	 */
	public boolean updateUserGroup(UserGroup userGroup) {
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		long res1 = db.update("UserGroup", toContentValues(userGroup), UserGroupColumns.UserGroupId.name() + " = ?",
				new String[] { String.valueOf(userGroup.getUserGroupId())});
		return (res1 != -1);
	}

	/**
	 * An id of -1 marks a group that is not yet stored, and the id column is left out for it. Null
	 * dates are left out as well, so an update keeps the dates already stored. Dates are written
	 * through DateUtils.formatDateTimeMillis, and the role is written as its numeric value, which
	 * cursorToUserGroup maps back.
	 */
	public ContentValues toContentValues(UserGroup userGroup) {
		ContentValues values = new ContentValues();

		values.put(UserGroupColumns.CustomerId.name(), userGroup.getCustomerId());
		if (userGroup.getUserGroupId() != -1)
			values.put(UserGroupColumns.UserGroupId.name(), userGroup.getUserGroupId());
		values.put(UserGroupColumns.SystemId.name(), userGroup.getSystemId());
		values.put(UserGroupColumns.Name.name(), userGroup.getName());
		values.put(UserGroupColumns.Description.name(), userGroup.getDescription());
		if (userGroup.getCreatedDate() != null) {
			values.put(UserGroupColumns.CreatedDate.name(), DateUtils.formatDateTimeMillis(userGroup.getCreatedDate()));
		}
		if (userGroup.getModifiedDate() != null) {
			values.put(UserGroupColumns.ModifiedDate.name(), DateUtils.formatDateTimeMillis(userGroup.getModifiedDate()));
		}
		values.put(UserGroupColumns.UserGroupRole.name(), userGroup.getRole().getValue());
		values.put(UserGroupColumns.LongField1.name(), userGroup.getLongField1());
		values.put(UserGroupColumns.LongField2.name(), userGroup.getLongField2());
		values.put(UserGroupColumns.LongField3.name(), userGroup.getLongField3());
		values.put(UserGroupColumns.LongField4.name(), userGroup.getLongField4());
		values.put(UserGroupColumns.LongField5.name(), userGroup.getLongField5());
		values.put(UserGroupColumns.StringField1.name(), userGroup.getStringField1());
		values.put(UserGroupColumns.StringField2.name(), userGroup.getStringField2());
		values.put(UserGroupColumns.StringField3.name(), userGroup.getStringField3());
		values.put(UserGroupColumns.StringField4.name(), userGroup.getStringField4());
		values.put(UserGroupColumns.StringField5.name(), userGroup.getStringField5());

		return values;
	}

	/**
	 * The id is a long, so formatting it into the SQL text produces only digits. SELECT * over the
	 * join puts both the link columns and the user columns into each row for readUserWithPhoto.
	 */
	public List<User> getUsersInGroup(long userGroupId) {
		List<User> users = new ArrayList<User>();
		SQLiteDatabase db = getDatabase().getReadableDatabase();

		String sql =
				String.format(
						"SELECT *  FROM   UserToUserGroup  JOIN   User  ON   UserToUserGroup.UserId = User.UserId  WHERE  UserToUserGroup.UserGroupId =%s",
						String.valueOf(userGroupId));
		Cursor cursor = db.rawQuery(sql, new String[]{});
		while (cursor.moveToNext()) {
			User user  = getUserDao().readUserWithPhoto(cursor);
			users.add(user);
		}
		cursor.close();
		return  users;
	}


	/**
	 * Updates only existing links and never inserts missing ones. Each link is looked up by group
	 * id and task id, and its current row is copied into values so the columns that are not set
	 * here keep their values. The update then targets the row's TaskToUserId.
	 */
	public void updateTaskSchedules(List<TaskToUserGroupShedule> shedules) {
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		for( TaskToUserGroupShedule Shedule : shedules) {
			Cursor cursor = db.query(
					"TaskToUserGroup",
					null,
					TaskToUserColumns.UserGroupId.name() + " = ? AND " + TaskToUserColumns.TaskId.name() + " = ?",
					new String[]{String.valueOf(Shedule.getUserGroup().getUserGroupId()), String.valueOf(Shedule.getTask().getTaskId())},
					null, null, null);

			if (cursor.moveToFirst())
			{
				long r = this.getLong(cursor, TaskToUserColumns.TaskToUserId);
				ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, values);

				values.put(TaskToUserColumns.SheduleFlag.name(), Shedule.getSheduleFlag());
				values.put(TaskToUserColumns.SheduleString.name(),Shedule.getSheduleString());
				values.put(TaskToUserColumns.timeRestricted.name(), Shedule.isTimeRestricted());

				// Start and end are overwritten only for restricted schedules. An unrestricted
				// schedule keeps the times already stored on the row.
				if(Shedule.isTimeRestricted()) {
					values.put(TaskToUserColumns.startTime.name(),Shedule.getStart());
					values.put(TaskToUserColumns.endTime.name(),Shedule.getEnd());
				}

				long  res = db.update("TaskToUserGroup", values, TaskToUserColumns.TaskToUserId.name() + " = ?",
						new String[]{String.valueOf(r)});

				AppLogger.logInfo(TAG, "SetUserGroupToTaskSchedule Updated rows: " + res);
			}
			cursor.close();
		}
	}

	// true when a member of the group has this login name (case-insensitive)
	public boolean containsLoginName(long userGroupId, String loginName) {
		// SELECT 1 only tests whether a matching row exists. The join limits the check to users
		// linked to this group.
		Cursor cursor = getDatabase().getReadableDatabase().rawQuery("SELECT 1 FROM UserToUserGroup ug JOIN User u ON u.UserId = ug.UserId"
				+ " WHERE ug.UserGroupId = ? AND UPPER(u.LoginName) = UPPER(?)", new String[] { String.valueOf(userGroupId), String.valueOf(loginName) });
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}

	public void removeUserFromAllGroups(long userId) {
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		// Removes every group link of the user in one statement.
		db.delete("UserToUserGroup", IdColumn.UserId + " = ? ", new String[] { String.valueOf(userId)});
	}

	/**
	 * Returns the number of deleted links. A negative id deletes all links. Otherwise only links
	 * to other groups go: with exceptUserGroupId 3, links to groups 1, 2 and 4 are removed and
	 * group 3's links remain.
	 */
	public int deleteLinksExceptGroup(long exceptUserGroupId) {
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		if (exceptUserGroupId >= 0) {
			return db.delete(
					"UserToUserGroup",
					IdColumn.UserGroupId + " != ? ",
					new String[] { String.valueOf(exceptUserGroupId)});
		}
		else {
			return db.delete(
					"UserToUserGroup", null, null);
		}
	}

	public int countUserGroupLinks() {
		// Returns whatever Queries.countUsersWithEvent computes on the readable database.
		return Queries.countUsersWithEvent(getDatabase().getReadableDatabase());
	}
}
