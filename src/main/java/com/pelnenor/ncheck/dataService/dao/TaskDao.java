/*
 * Stores and reads task definitions in SQLite and builds attendance views from event logs. Task
 * rows are written through toContentValues and read back through readTask, so the two must cover
 * the same columns. Link tables tie a task to events, id policies and user groups, and those links
 * are resolved through the event, id-policy and user-group DAOs. getCalendarDays and
 * getEventLogViews treat event 1 as check-in and event 2 as check-out. They fetch records through
 * EventLogQueries or direct queries and then apply per-day or per-log rules that yield
 * TaskInstanceStatus values. The database handle and the sibling DAOs all come from BaseDao, built
 * on the DaoManager given to the constructor.
 */
package com.pelnenor.ncheck.dataService.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenor.ncheck.dataService.bo.Event;
import com.pelnenor.ncheck.dataService.bo.EventLogDataModel;
import com.pelnenor.ncheck.dataService.bo.IdPolicy;
import com.pelnenor.ncheck.dataService.bo.Task;
import com.pelnenor.ncheck.dataService.bo.TaskToUserGroupShedule;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.UserGroup;
import com.pelnenor.ncheck.dataService.bo.common.EventExecutionPolicy;
import com.pelnenor.ncheck.dataService.bo.common.OccurrenceType;
import com.pelnenor.ncheck.dataService.bo.common.UserGroupRole;
import com.pelnenor.ncheck.dataService.bo.util.EventLogStatus;
import com.pelnenor.ncheck.dataService.bo.util.TaskInstanceStatus;
import com.pelnenor.ncheck.dataService.bo.view.EventLogView;
import com.pelnenor.ncheck.dataService.bo.view.TaskInstanceCalenderDayView;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.storage.database.model.record.DataRecord;
import com.pelnenor.ncheck.dataService.attendance.query.EventLogQueries;
import com.pelnenor.ncheck.dataService.customerTaskLinks.CustomerToTaskColumns;
import com.pelnenor.ncheck.dataService.taskLinks.TaskToEventColumns;
import com.pelnenor.ncheck.dataService.taskLinks.TaskToIdPolicyColumns;
import com.pelnenor.ncheck.dataService.taskLinks.TaskToUserColumns;
import com.pelnenor.ncheck.dataService.tables.TaskColumns;
import com.pelnenor.ncheck.dataService.tables.EventLogColumns;
import com.pelnenor.ncheck.dataService.tables.EventLogDataColumns;
import com.pelnenor.ncheck.dataService.tables.UserGroupColumns;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.logging.AppLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Task-specific DAO on top of BaseDao, which supplies getDatabase, the cursor readers getLong,
 * getString, getDate, getBoolean and getBlob, and the sibling DAOs used below.
 */
public class TaskDao extends BaseDao<Task> {

	/**
	 * Log tag passed to AppLogger when a task is deleted.
	 */
	private static final String LOG_TAG = "r";
	/**
	 * Formats the bounds bound into DATETIME( ? ) comparisons. The pattern gives the same text
	 * layout that SQLite's DATETIME returns, and Locale.US keeps the digits ASCII whatever the
	 * device locale is. One instance is held per DAO and reused by getEventLogViews.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	public TaskDao(DaoManager daoManager) {
		super(daoManager);
	}

	/**
	 * Builds one calendar entry per day, from day up to but not including end, and each entry
	 * carries a list of statuses summarising the attendance records that fall on that day. Records
	 * are fetched once for the whole range, and each day then filters them in memory. With
	 * limitToTask the query goes by log type and uses deviceId and the span; otherwise the device
	 * is passed as -1 and no span is applied.
	 */
	private List<TaskInstanceCalenderDayView> getCalendarDayViews(long checkInEventId,
	 	long checkOutEventId,
	 	long userId,
	 	long deviceId,
	 	long customerId,
	 	long taskId,
	 	Date day,
	 	Date end,
	 	long spanTimeInSeconds,
	 	boolean limitToTask)
	{
		// Keyed by the start of each day; a day already present is reused rather than replaced.
		Map<Date, TaskInstanceCalenderDayView> map = new HashMap<>();
		// 86399 seconds: up to the last second of a day
		List<DataRecord> records = limitToTask ?
				EventLogQueries.Queries.getAttendanceRecordsByLogType(getDatabase().getReadableDatabase(),
						checkInEventId, checkOutEventId, userId, deviceId, customerId, taskId,
						day, end,
						spanTimeInSeconds, 86399L, -1, -1) :
				EventLogQueries.Queries.getAttendanceRecords(getDatabase().getReadableDatabase(),
									checkInEventId,
									checkOutEventId,
									userId,
									-1L,
									customerId,
									taskId,
									day,
									end,
									-1,
									-1);
		// The first window ends at the end of the calendar day of day, even when day itself is not
		// midnight.
		Date tempDayEnd = EventLogQueries.endOfDay(day);
		Date tempDay = day;
		// Example: day Mon 00:00 and end Wed 00:00 give two passes, Mon and Tue. Wed is not
		// visited, because the loop needs tempDay to be strictly before end.
		while (tempDay.getTime() < end.getTime()) {
			List<DataRecord> dataRecords = new ArrayList<>();
			List<DataRecord> dayRecords = new ArrayList<>();
			// records starting on this day, or without a start but ending on this day
			for (DataRecord dataRecord : records) {
				// A record belongs to the day if it starts within [tempDay, tempDayEnd), or if it
				// has no start and its end lies within [tempDay, tempDayEnd] with both bounds
				// inclusive. Example: start EPOCH and end Tue 17:00 lands only on Tue; start Mon
				// 23:00 and end Tue 07:00 lands only on Mon.
				if ((dataRecord.getStartTime().getTime() >= tempDay.getTime() &&
						dataRecord.getStartTime().getTime() <
						tempDayEnd.getTime()) ||
						((dataRecord.getStartTime().equals(DateUtils.EPOCH) || dataRecord.getStartTime() == null) &&
								dataRecord.getEndTime().getTime() >= tempDay.getTime() &&
								dataRecord.getEndTime().getTime() <= tempDayEnd.getTime())) {
					dataRecords.add(dataRecord);
					dayRecords.add(dataRecord);
				}
			}
			TaskInstanceCalenderDayView taskInstanceCalenderDayView;
			if (!map.containsKey(DateUtils.startOfDay(tempDay))) {
				taskInstanceCalenderDayView = new TaskInstanceCalenderDayView();
				taskInstanceCalenderDayView.setStatusList(new ArrayList<TaskInstanceStatus>());
				map.put(DateUtils.startOfDay(tempDay), taskInstanceCalenderDayView);
			} else {
				taskInstanceCalenderDayView = map.get(DateUtils.startOfDay(tempDay));
			}
			taskInstanceCalenderDayView.setDayBegin(tempDay);
			// Each pass adds one occurrence to the entry keyed by the start of its day.
			taskInstanceCalenderDayView.setTotalTaskOccurences(taskInstanceCalenderDayView.getTotalTaskOccurences() + 1);
			// taskId is the caller's value and is set on every entry, whether or not any records
			// matched.
			taskInstanceCalenderDayView.setTaskId(taskId);
			TaskInstanceStatus taskInstanceStatus;
			// Collects each non-valid status once per day; the map serves as a set.
			Map<TaskInstanceStatus, TaskInstanceStatus> tmpStatusList = new HashMap<>();
			for (DataRecord dataRecord : dataRecords) {
				// For each record, a missing start wins over a missing end, so a record with
				// neither counts as DoesNotStartFromFirst. Missing means null or DateUtils.EPOCH.
				taskInstanceStatus = TaskInstanceStatus.Valid;
				if (dataRecord.getStartTime() == null || dataRecord.getStartTime().equals(DateUtils.EPOCH)) {
					taskInstanceStatus = TaskInstanceStatus.DoesNotStartFromFirst;
				} else if (dataRecord.getEndTime() == null || dataRecord.getEndTime().equals(DateUtils.EPOCH)){
					taskInstanceStatus = TaskInstanceStatus.SequenceNotFinished;
				}
				if (taskInstanceStatus != TaskInstanceStatus.Valid && !tmpStatusList.containsKey(taskInstanceStatus)) {
					tmpStatusList.put(taskInstanceStatus, taskInstanceStatus);
				} 

				// Valid is recorded once, on a record seen while no problem has yet been found for
				// this day; any later problem removes it in the loop below.
				if(tmpStatusList.size() == 0 && taskInstanceCalenderDayView.getStatusList().size() == 0) {
					taskInstanceCalenderDayView.getStatusList().add(TaskInstanceStatus.Valid);
				}
			}

			// Any problem status clears a recorded Valid before being added, so the final list
			// holds either the distinct problem statuses or Valid alone. Example: records [ok, no
			// end, no start] record Valid after the first; this loop then clears it and leaves
			// SequenceNotFinished and DoesNotStartFromFirst in HashMap order. A day with no
			// records keeps an empty list.
			for (Map.Entry<TaskInstanceStatus, TaskInstanceStatus> entry : tmpStatusList.entrySet()) {
				if(taskInstanceCalenderDayView.getStatusList().contains(TaskInstanceStatus.Valid)) {
					taskInstanceCalenderDayView.getStatusList().clear();
				}
				if (!taskInstanceCalenderDayView.getStatusList().contains(entry.getValue())) {
					taskInstanceCalenderDayView.getStatusList().add(entry.getValue());
				}
			}
			// Both bounds advance through DateUtils.addDays, keeping the window one day wide.
			tempDay = DateUtils.addDays(tempDay, 1);
			tempDayEnd = DateUtils.addDays(tempDayEnd, 1);
		}
		// Values come from a HashMap, so callers get the days in no particular date order.
		return new ArrayList<>(map.values());
	}

	/**
	 * Inserts a new Task row and returns SQLite's row id, or -1 when the insert fails. A task id
	 * below zero is left out of the values (see toContentValues).
	 */
	public long insertTask(Task task) {
		SQLiteDatabase dataBase = getDatabase().getWritableDatabase();
		return dataBase.insert("Task", null, toContentValues(task));
	}

	/**
	 * Maps the current cursor row to a Task. The cursor must already sit on a row, and it is
	 * neither moved nor closed here. Occurrence and EventExecutionPolicy are stored as ints and
	 * turned back into enums with getEnumValue. SystemId is read as a number and then converted to
	 * a string.
	 */
	public Task readTask(Cursor cursor) {
		Task task = new Task();
		task.setTaskId(getLong(cursor, TaskColumns.TaskId));
		task.setSystemId(String.valueOf(getLong(cursor, TaskColumns.SystemId)));
		task.setDescription(getString(cursor, TaskColumns.Description));
		task.setOccurrence(OccurrenceType.getEnumValue((int) getLong(cursor, TaskColumns.Occurrence)));
		task.setStartTimeSeconds(getLong(cursor, TaskColumns.StartSeconds));
		task.setSpanTimeSeconds(getLong(cursor, TaskColumns.SpanSeconds));
		task.setEventPolicy(EventExecutionPolicy.getEnumValue((int) getLong(cursor, TaskColumns.EventExecutionPolicy)));
		task.setEditable(getBoolean(cursor, TaskColumns.Editable));
		task.setCreatedDate(getDate(cursor, TaskColumns.CreatedDate));
		task.setModifiedDate(getDate(cursor, TaskColumns.ModifiedDate));
		task.setDefaultUserGroupId(getLong(cursor, TaskColumns.DefaultUserGroupId));
		task.setIsAttanedantEnabled(getBoolean(cursor, TaskColumns.AttendantEnabled));
		task.setWorkTmeInSeconds(getLong(cursor, TaskColumns.WorkTimeSeconds));
		task.setEnableOT(getBoolean(cursor, TaskColumns.EnableOT));
		task.setOTStartInSeconds(getLong(cursor, TaskColumns.OTStartSeconds));
		task.setOTEndInSeconds(getLong(cursor, TaskColumns.OTEndSeconds));
		task.setRestrictedIn(getBoolean(cursor, TaskColumns.RestrictIn));
		task.setRestrictedInStartInSeconds(getLong(cursor, TaskColumns.RestrictedInStartSeconds));
		task.setRestrictedInEndInSeconds(getLong(cursor, TaskColumns.RestrictedInEndSeconds));
		task.setRestrictedOut(getBoolean(cursor, TaskColumns.RestrictOut));
		task.setRestrictedOutStartInSeconds(getLong(cursor, TaskColumns.RestrictedOutStartSeconds));
		task.setRestrictedOutEndInSeconds(getLong(cursor, TaskColumns.RestrictedOutEndSeconds));

		task.setStringField1(getString(cursor, TaskColumns.StringField1));
		task.setStringField2(getString(cursor, TaskColumns.StringField2));
		task.setStringField3(getString(cursor, TaskColumns.StringField3));
		task.setStringField4(getString(cursor, TaskColumns.StringField4));
		task.setStringField5(getString(cursor, TaskColumns.StringField5));

		task.setLongField1(getLong(cursor, TaskColumns.LongField1));
		task.setLongField2(getLong(cursor, TaskColumns.LongField2));
		task.setLongField3(getLong(cursor, TaskColumns.LongField3));
		task.setLongField4(getLong(cursor, TaskColumns.LongField4));
		task.setLongField5(getLong(cursor, TaskColumns.LongField5));

		return task;
	}

	/**
	 * Returns up to limit tasks ordered by TaskId ascending. SQLite reads the limit string "from,
	 * limit" as an offset followed by a count, so from is a number of rows to skip, not a page
	 * number. Example: from 20 and limit 10 return the 21st to 30th tasks.
	 */
	public List<Task> listTasks(int from, int limit) {
		SQLiteDatabase dataBase = getDatabase().getReadableDatabase();
		List<Task> tasks = new ArrayList<>();
		Cursor cursor = dataBase.query("Task", null, null, null, null, null, TaskColumns.TaskId.name() + " ASC", String.format(Locale.US, "%d, %d", from, limit));
		while(cursor.moveToNext()) {
			tasks.add(readTask(cursor));
		}
		return tasks;
	}

	/**
	 * Calendar view of a task over a date range, with event 1 as check-in and event 2 as
	 * check-out. delta is passed through as the span in seconds and is used only when limitToTask
	 * is set.
	 */
	public List<TaskInstanceCalenderDayView> getCalendarDays(long customerId,
																													 long taskId,
																													 long userId,
																													 long deviceId,
																													 boolean limitToTask,
																													 Date dayBegin,
																													 Date dayEnd,
																													 long delta)
	{
		return getCalendarDayViews(1L,
				2L,
				userId,
				deviceId,
				customerId,
				taskId,
				dayBegin,
				dayEnd,
				delta,
				limitToTask);
	}

	/**
	 * Returns one page of event logs for a customer between dayBegin and dayEnd inclusive, each
	 * tagged with a TaskInstanceStatus and the user's full name. A negative taskId or userId drops
	 * that filter, giving four query shapes. In every shape, rows must have IsDeleted equal to 0
	 * and a status that is null or differs from ReplacedByNewLog. As in listTasks, page is the
	 * number of rows SQLite skips and pageSize is the row count.
	 */
	public List<EventLogView> getEventLogViews(long customerId,
																						 long taskId,
																						 long userId,
																						 long deviceId,
																						 boolean limitToTask,
																						 Date dayBegin,
																						 Date dayEnd,
																						 long delta,
																						 int page,
																						 int pageSize)
	{
		List<EventLogView> eventLogViews = new ArrayList<>();
		SQLiteDatabase dataBase = getDatabase().getReadableDatabase();
		String selection;
		String[] selectionArgs;
		String sortOrder;
		String limit;
		// When a task id is given, the status clause also accepts an empty string, bound as the
		// extra "" argument. Each argument array must stay in step with the ? marks of its
		// selection.
		if (taskId < 0) {
				if (userId >= 0) {
					selection = EventLogColumns.UserId.name() + " = ? AND " +
							EventLogColumns.TimeStamp.name() + " >= DATETIME( ? ) AND " +
							EventLogColumns.TimeStamp.name() + " <= DATETIME( ? ) AND " +
							EventLogColumns.CustomerId.name() + " = ? AND " +
							"( " + EventLogColumns.Status.name() + " IS NULL OR " +
							EventLogColumns.Status.name() + " != ? ) AND " +
							EventLogColumns.IsDeleted + " = ? ";
					selectionArgs = new String[] {String.valueOf(userId),
							dateFormat.format(dayBegin), dateFormat.format(dayEnd),
							String.valueOf(customerId),
							String.valueOf(EventLogStatus.ReplacedByNewLog.getValue()),
							String.valueOf(0)};
					// Rows come ordered by user and then by time, so each user's logs on a page
					// are contiguous.
					sortOrder = EventLogColumns.UserId.name() + " ASC, " + EventLogColumns.TimeStamp.name() + " ASC ";
					limit = String.format(Locale.US, "%d, %d", page, pageSize);
				} else {
					selection = EventLogColumns.TimeStamp.name() + " >= DATETIME( ? ) AND " +
							EventLogColumns.TimeStamp.name() + " <= DATETIME( ? ) AND " +
							EventLogColumns.CustomerId.name() + " = ? AND " +
							"( " + EventLogColumns.Status.name() + " IS NULL OR " +
							EventLogColumns.Status.name() + " != ? ) AND " +
							EventLogColumns.IsDeleted + " = ? ";
					selectionArgs = new String[] {dateFormat.format(dayBegin), dateFormat.format(dayEnd),
							String.valueOf(customerId), String.valueOf(EventLogStatus.ReplacedByNewLog.getValue()), String.valueOf(0)};
					sortOrder = EventLogColumns.UserId.name() + " ASC, "  + EventLogColumns.TimeStamp.name() + " ASC ";
					limit = String.format(Locale.US, "%d, %d", page, pageSize);
				}
			} else if (userId >= 0) {
				selection = EventLogColumns.UserId.name() + " = ? AND " +
						EventLogColumns.TaskId.name() + " = ? AND " +
						EventLogColumns.TimeStamp.name() + " >= DATETIME( ? ) AND " +
						EventLogColumns.TimeStamp.name() + " <= DATETIME( ? ) AND " +
						EventLogColumns.CustomerId.name() + " = ? AND " +
						"( " + EventLogColumns.Status.name() + " IS NULL OR " +
						EventLogColumns.Status.name() + " = ? OR " +
						EventLogColumns.Status.name() + " != ? ) AND " +
						EventLogColumns.IsDeleted + " = ? ";
				selectionArgs = new String[] {String.valueOf(userId), String.valueOf(taskId),
						dateFormat.format(dayBegin), dateFormat.format(dayEnd),
						String.valueOf(customerId), "",
						String.valueOf(EventLogStatus.ReplacedByNewLog.getValue()),
						String.valueOf(0)};
				sortOrder = EventLogColumns.UserId.name() + " ASC, " + EventLogColumns.TimeStamp.name() + " ASC ";
				limit = String.format(Locale.US, "%d, %d", page, pageSize);
			} else {
				selection = EventLogColumns.TaskId.name() + " = ? AND " +
						EventLogColumns.TimeStamp.name() + " >= DATETIME( ? ) AND " +
						EventLogColumns.TimeStamp.name() + " <= DATETIME( ? ) AND " +
						EventLogColumns.CustomerId.name() + " = ? AND " +
						"( " + EventLogColumns.Status.name() + " IS NULL OR " +
						EventLogColumns.Status.name() + " = ? OR " +
						EventLogColumns.Status.name() + " != ? ) AND " +
						EventLogColumns.IsDeleted + " = ? ";
				selectionArgs = new String[] {String.valueOf(taskId),
						dateFormat.format(dayBegin), dateFormat.format(dayEnd),
						String.valueOf(customerId), "",
						String.valueOf(EventLogStatus.ReplacedByNewLog.getValue()),
						String.valueOf(0)};
				sortOrder = EventLogColumns.UserId.name() + " ASC, "  + EventLogColumns.TimeStamp.name() + " ASC ";
				limit = String.format(Locale.US, "%d, %d", page, pageSize);
			}
		Cursor cursor = dataBase.query("EventLog", null,
				selection,
				selectionArgs,
				null,
				null,
				sortOrder,
				limit);
		if (limitToTask) {
			List<Long> userIds = new ArrayList<>();
			for (DataRecord dataRecord : EventLogQueries.Queries.getAttendanceRecordsByLogType(dataBase,
					1L,
					2L,
					userId,
					deviceId,
					customerId,
					taskId,
					dayBegin,
					dayEnd,
					delta,
					86399L,
					-1,
					-1)) {
				if (!userIds.contains(dataRecord.getCustomerId())) {
					userIds.add(dataRecord.getCustomerId());
				}
			}
		}
		// now is taken once, so every open check-in on the page is judged against the same
		// instant.
		Date now = new Date(System.currentTimeMillis());
		while (cursor.moveToNext()) {
			EventLogView eventLogView = new EventLogView();
			getEventLogDao().readEventLog(cursor, eventLogView);
			// A check-out (event 2) with no previous log did not start from a check-in. A check-in
			// (event 1) with no next log is either still open or unfinished. All other logs stay
			// Valid.
			eventLogView.setTaskInstanceStatus(TaskInstanceStatus.Valid);
			if (eventLogView.getEventId() == 2L && eventLogView.getPreviousEventLogId() == -1) {
				eventLogView.setTaskInstanceStatus(TaskInstanceStatus.DoesNotStartFromFirst);
			} else if (eventLogView.getEventId() == 1L && eventLogView.getNextEventLogId() == -1) {
				// The check-in counts as open only if its time lies in the same task window as
				// now, using the task start as seconds after midnight and the task end in seconds.
				// Outside that window it is SequenceNotFinished.
				if (EventLogQueries.isSameWindow(DateUtils.secondsSinceMidnight(eventLogView.getTaskStart()), eventLogView.getTaskEndInSeconds(),
						eventLogView.getTimeStamp(),
						now)) {
					// still checked in only if this is the user's latest log since then
					Cursor queryCursor = dataBase.query("EventLog",
							null,
							EventLogColumns.UserId.name() + " = ? AND " +
									EventLogColumns.TimeStamp.name() + " >= DATETIME( ? ) AND " +
									EventLogColumns.IsDeleted + " = ? ",
							new String[] {String.valueOf(eventLogView.getUserId()),
									dateFormat.format(eventLogView.getTimeStamp()), String.valueOf(0)},
							null,
							null,
							EventLogColumns.TimeStamp.name() + " DESC, " + EventLogColumns.EventLogId.name() + " DESC");
					// Newest logs come first, and on equal timestamps the higher EventLogId wins,
					// so the first row is the user's latest log at or after this one.
					if (queryCursor.moveToFirst()) {
						if (getEventLogDao().cursorToEventLog(queryCursor).getEventLogId() == eventLogView.getEventLogId()) {
							eventLogView.setTaskInstanceStatus(TaskInstanceStatus.CheckedIn);
						} else {
							eventLogView.setTaskInstanceStatus(TaskInstanceStatus.SequenceNotFinished);
						}
					} else {
						eventLogView.setTaskInstanceStatus(TaskInstanceStatus.SequenceNotFinished);
					}
					// The inner cursor is closed before the next outer row is read.
					queryCursor.close();
				} else {
					eventLogView.setTaskInstanceStatus(TaskInstanceStatus.SequenceNotFinished);
				}
			}
			// The deleted flag overrides every status set above.
			if (eventLogView.isDeleted()) {
				eventLogView.setTaskInstanceStatus(TaskInstanceStatus.Deleted);
			}

			// One user lookup runs per row, and the name is the first and last name joined by a
			// single space.
			User user = getUserDao().findUserById(eventLogView.getUserId());
			eventLogView.setUserName(user.getFirstName() + " " + user.getLastName());
			eventLogViews.add(eventLogView);
		}
		return eventLogViews;
	}

	/**
	 * Returns this task's schedules for each user group of the user, keeping those that apply at
	 * now. A schedule without time restriction always applies. A restricted one applies only when
	 * now is strictly after its start and strictly before its end, both parsed as ISO date-times.
	 * Groups with no schedule for the task are skipped, and a null or empty group list gives an
	 * empty result.
	 */
	public List<TaskToUserGroupShedule> getSchedules(long taskId, long userId, Date now) {
		List<TaskToUserGroupShedule> taskToUserGroupSheduleList = new ArrayList<>();
		List<Long> taskToUserGroup = getUserDao().getUserGroupIds(userId);
		if (taskToUserGroup != null && taskToUserGroup.size() > 0) {
			for (long userGroupToTask : taskToUserGroup) {
				TaskToUserGroupShedule taskToUserGroupShedule = getUserGroupDao().getTaskShedule(userGroupToTask, taskId);
				if (taskToUserGroupShedule != null) {
					if (!taskToUserGroupShedule.isTimeRestricted() ||
							(now.after(DateUtils.parseIsoDateTime(taskToUserGroupShedule.getStart())) &&
									now.before(DateUtils.parseIsoDateTime(taskToUserGroupShedule.getEnd())))) {
						taskToUserGroupSheduleList.add(taskToUserGroupShedule);
					}
				}
			}
		}
		return taskToUserGroupSheduleList;
	}

	/**
	 * Removes every TaskToUserGroup link of the given user group, across all tasks, deleting each
	 * row by its own TaskToUserId as the query cursor is read.
	 */
	public void deleteTaskUserGroups(Long userGroupId){
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		Cursor cursor = db.query("TaskToUserGroup", null, TaskToUserColumns.UserGroupId.name() + " = ? ", new String[] {String.valueOf(userGroupId)}, null, null, null);
		while(cursor.moveToNext()){
			long TaskToUserGroupId = getLong(cursor, TaskToUserColumns.TaskToUserId);
			db.delete("TaskToUserGroup", TaskToUserColumns.TaskToUserId.name() + " = ? ", new String[] {String.valueOf(TaskToUserGroupId)});
		}
	}

	/**
	 * Removes the Task row with this id and logs how many rows were deleted. Only the Task table
	 * is touched here; link rows in TaskToEvent, TaskToIdPolicy and TaskToUserGroup are not
	 * deleted by this method.
	 */
	@Override
	public boolean delete(long id) {
		SQLiteDatabase database = getDatabase().getWritableDatabase();
		int deletedRows = database.delete("Task", TaskColumns.TaskId.name() + " = ? ", new String[]{String.valueOf(id)});
		AppLogger.logInfo(LOG_TAG, "Deleted Rows: " + deletedRows);
		boolean success = deletedRows >=0;
		return success;
	}

	/**
	 * Adds one TaskToIdPolicy link per policy name, each in its own insert with no transaction. It
	 * returns false at the first failed insert, which keeps the earlier links and skips the later
	 * names. An empty list returns true.
	 */
	public boolean addIdPolicies(long taskId, List<String> idPolicies) {
		SQLiteDatabase dataBase = getDatabase().getWritableDatabase();
		for(String idPolicy : idPolicies) {
			ContentValues ctv = new ContentValues();
			ctv.put(TaskToIdPolicyColumns.TaskId.name(), taskId);
			ctv.put(TaskToIdPolicyColumns.IdPolicyName.name(), idPolicy);

			long id = dataBase.insert("TaskToIdPolicy", null, ctv);
			if (id < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the task with this id, read from the first matching row, or null when no row
	 * matches.
	 */
	public Task getTask(long id) {
		SQLiteDatabase database = getDatabase().getReadableDatabase();
		Cursor cursor = database.query("Task", null, TaskColumns.TaskId.name() + " = ?", new String[]{String.valueOf(id)}, null, null, null);
		Task task = null;
		if (cursor.moveToFirst()) {
			task = readTask(cursor);
		}
		return task;
	}

	/**
	 * Links each event id to the task with one insert per id. Insert results are not checked, so a
	 * failed insert goes unreported.
	 */
	public void addEvents(long taskId, List<Long> eventIds) {
		SQLiteDatabase dataBase = getDatabase().getWritableDatabase();
		for (long eventId : eventIds) {
			ContentValues ctv = new ContentValues();
			ctv.put(TaskToEventColumns.TaskId.name(), taskId);
			ctv.put(TaskToEventColumns.EventId.name(), eventId);

			dataBase.insert("TaskToEvent", null, ctv);
		}
	}

	/**
	 * Rewrites every column of the row whose TaskId matches, using the same values that an insert
	 * would write.
	 */
	public boolean updateTask(Task task) {
		SQLiteDatabase dataBase = getDatabase().getWritableDatabase();
		return dataBase.update("Task", toContentValues(task), TaskColumns.TaskId.name() + " = ?", new String[] {String.valueOf(task.getTaskId())}) != -1;
	}

	/**
	 * Builds the column values shared by insertTask and updateTask, and must stay the mirror of
	 * readTask. TaskId is written only when it is zero or more, so a negative id leaves the column
	 * out. Enum fields are stored through getValue(), and dates through
	 * DateUtils.formatDateTimeMillis.
	 */
	public ContentValues toContentValues(Task Task) {
		ContentValues ctv = new ContentValues();

		if (Task.getTaskId() >= 0) {
			ctv.put(TaskColumns.TaskId.name(), Task.getTaskId());
		}
		ctv.put(TaskColumns.SystemId.name(), Task.getSystemId());
		ctv.put(TaskColumns.Description.name(), Task.getDescription());
		ctv.put(TaskColumns.Occurrence.name(), Task.getOccurrence().getValue());
		ctv.put(TaskColumns.StartSeconds.name(), Task.getStartTimeSeconds());
		ctv.put(TaskColumns.SpanSeconds.name(), Task.getSpanTimeSeconds());
		ctv.put(TaskColumns.EventExecutionPolicy.name(), Task.getEventPolicy().getValue());
		ctv.put(TaskColumns.Editable.name(), Task.isEditable());
		ctv.put(TaskColumns.CreatedDate.name(), DateUtils.formatDateTimeMillis(Task.getCreatedDate()));
		ctv.put(TaskColumns.ModifiedDate.name(), DateUtils.formatDateTimeMillis(Task.getModifiedDate()));
		ctv.put(TaskColumns.DefaultUserGroupId.name(), Task.getDefaultUserGroupId());
		ctv.put(TaskColumns.AttendantEnabled.name(), Task.isIsAttanedantEnabled());
		ctv.put(TaskColumns.WorkTimeSeconds.name(), Task.getWorkTmeInSeconds());
		ctv.put(TaskColumns.EnableOT.name(), Task.isEnableOT());
		ctv.put(TaskColumns.OTStartSeconds.name(), Task.getOTStartInSeconds());
		ctv.put(TaskColumns.OTEndSeconds.name(), Task.getOTEndInSeconds());
		ctv.put(TaskColumns.RestrictIn.name(), Task.isRestrictedIn());
		ctv.put(TaskColumns.RestrictedInStartSeconds.name(), Task.getRestrictedInStartInSeconds());
		ctv.put(TaskColumns.RestrictedInEndSeconds.name(), Task.getRestrictedInEndInSeconds());
		ctv.put(TaskColumns.RestrictOut.name(), Task.isRestrictedOut());
		ctv.put(TaskColumns.RestrictedOutStartSeconds.name(), Task.getRestrictedOutStartInSeconds());
		ctv.put(TaskColumns.RestrictedOutEndSeconds.name(), Task.getRestrictedOutEndInSeconds());

		ctv.put(TaskColumns.StringField1.name(), Task.getStringField1());
		ctv.put(TaskColumns.StringField2.name(), Task.getStringField2());
		ctv.put(TaskColumns.StringField3.name(), Task.getStringField3());
		ctv.put(TaskColumns.StringField4.name(), Task.getStringField4());
		ctv.put(TaskColumns.StringField5.name(), Task.getStringField5());

		ctv.put(TaskColumns.LongField1.name(), Task.getLongField1());
		ctv.put(TaskColumns.LongField2.name(), Task.getLongField2());
		ctv.put(TaskColumns.LongField3.name(), Task.getLongField3());
		ctv.put(TaskColumns.LongField4.name(), Task.getLongField4());
		ctv.put(TaskColumns.LongField5.name(), Task.getLongField5());

		return ctv;
	}

	/**
	 * Loads every EventLogData row for one event log, including its image blob. An id with no rows
	 * gives an empty list.
	 */
	public List<EventLogDataModel> getEventLogData(long eventLogId) {
		List<EventLogDataModel> eventLogDataModels = new ArrayList<>();
		SQLiteDatabase dataBase = getDatabase().getReadableDatabase();
		Cursor cursor = dataBase.query("EventLogData", null,
				EventLogDataColumns.EventLogId.name() + " = ?",
				new String[] {
						String.valueOf(eventLogId)},
				null,
				null,
				null);
		while (cursor.moveToNext()) {
			EventLogDataModel eventLogDataModel = new EventLogDataModel();
			eventLogDataModel.setEventLogId(getLong(cursor, EventLogDataColumns.EventLogId));
			eventLogDataModel.setEventLogDataId(getLong(cursor, EventLogDataColumns.EventLogDataId));
			eventLogDataModel.setImage(getBlob(cursor, EventLogDataColumns.Image));
			eventLogDataModels.add(eventLogDataModel);
		}
		return eventLogDataModels;
	}

	/**
	 * Links each user group to the task with one insert per id, without checking the results.
	 */
	public void addUserGroups(long taskId, List<Long> userGroupIds) {
		SQLiteDatabase dataBase = getDatabase().getWritableDatabase();
		for (long userGroupId : userGroupIds) {
			ContentValues ctv = new ContentValues();
			ctv.put(TaskToUserColumns.TaskId.name(), taskId);
			ctv.put(TaskToUserColumns.UserGroupId.name(), userGroupId);
			dataBase.insert("TaskToUserGroup", null, ctv);
		}
	}

	/**
	 * Resolves each id-policy name linked to the task through the id-policy DAO, with one lookup
	 * per link row, in the order the rows come back.
	 */
	public List<IdPolicy> getIdPolicies(long taskId){
		SQLiteDatabase database = getDatabase().getReadableDatabase();
		List<IdPolicy> idPolicies = new ArrayList<>();
		Cursor cursor	 =	database.query("TaskToIdPolicy", null, TaskToIdPolicyColumns.TaskId.name() + " = ? ",new String[]{String.valueOf(taskId)}, null, null, null);
		while(cursor.moveToNext()){
			String idPolicyName = getString(cursor, TaskToIdPolicyColumns.IdPolicyName);
			IdPolicy idPolicy = getIdPolicyDao().findByName(idPolicyName);
			idPolicies.add(idPolicy);
		}
		return idPolicies;
	}

	/**
	 * For each group id, deletes the first link row that matches both task and group. If the same
	 * pair was linked more than once, the other rows remain. Ids with no link are skipped.
	 */
	public void removeUserGroups(long taskId, List<Long> userGroupIds) {
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		for(long userGroupId : userGroupIds){
			Cursor cursor = db.query("TaskToUserGroup", null, TaskToUserColumns.TaskId.name() + " = ? AND " + TaskToUserColumns.UserGroupId.name() + " = ? ", new String[]{String.valueOf(taskId), String.valueOf(userGroupId)}, null, null, null);
			if(cursor.moveToFirst()){
				long TaskToUserGroupId = getLong(cursor, TaskToUserColumns.TaskToUserId);
				db.delete("TaskToUserGroup", TaskToUserColumns.TaskToUserId.name() + " = ? ", new String[]{String.valueOf(TaskToUserGroupId)});
			}
		}
	}

	/**
	 * Returns the events linked to the task, loading each through the event DAO with one lookup
	 * per link row.
	 */
	public List<Event> getEvents(long taskId){
		List<Event> events = new ArrayList<>();
		SQLiteDatabase dataBase = getDatabase().getReadableDatabase();
		Cursor cursor = dataBase.query("TaskToEvent",
				null,
				TaskToEventColumns.TaskId.name() + " = ?",
				new String[]{String.valueOf(taskId)},
				null,
				null,
				null);
		while(cursor.moveToNext()){
			long eventId = getLong(cursor, TaskToEventColumns.EventId);
			Event event = getEventDao().getEvent(eventId);
			events.add(event);
		}
		return events;
	}

	/**
	 * Returns the user groups linked to the task, each loaded by id through the user-group DAO.
	 */
	public List<UserGroup> getTaskUserGroups(long taskId){

		List<UserGroup> userGroups = new ArrayList<>();
		SQLiteDatabase dataBase = getDatabase().getReadableDatabase();
		Cursor cursor = dataBase.query("TaskToUserGroup",
				null,
				TaskToUserColumns.TaskId.name() + " = ?",
				new String[]{String.valueOf(taskId)},
				null,
				null,
				null);
		while(cursor.moveToNext()){
			long u_Id = getLong(cursor, UserGroupColumns.UserGroupId);
			UserGroup userGroup = getUserGroupDao().getUserGroup(u_Id);
			userGroups.add(userGroup);
		}
		return userGroups;
	}

	/**
	 * Collects the Common-role user groups linked to any task of the customer, in three passes.
	 * First it reads the customer's task ids from CustomerToTask, then group ids from every
	 * TaskToUserGroup row whose task is among them, then every Common UserGroup row whose id is
	 * among those. All filtering happens in memory with List.contains. Example: customer tasks [3,
	 * 4] and links (3,10), (4,11), (5,12) give groups [10, 11]; if only group 10 has the Common
	 * role, the result holds group 10 alone.
	 */
	public List<UserGroup> getCustomerUserGroups(long customerAccountId)
	{
		List<UserGroup> userGroups = new ArrayList<>();
		SQLiteDatabase dataBase = getDatabase().getReadableDatabase();
		Cursor cursor = dataBase.query(
				"CustomerToTask",
				null,
				CustomerToTaskColumns.CustomerId.name() + " = ?",
				new String[] {String.valueOf(customerAccountId)},
				null,
				null,
				null);
		List<Long> taskIds = new ArrayList<>();
		while (cursor.moveToNext())
		{
			long taskId = getLong(cursor, CustomerToTaskColumns.TaskId);
			taskIds.add(taskId);
		}

		// Reads the whole link table; rows for tasks outside the customer's list are dropped by
		// the check below.
		Cursor c = dataBase.query(
				"TaskToUserGroup",
				null,
				null,
				null,
				null,
				null,
				null);
		List<Long> userGroupIds = new ArrayList<>();
		while (c.moveToNext())
		{
			long taskId = getLong(c, TaskToUserColumns.TaskId);
			if (taskIds.contains(taskId))
			{
				long userGroupId = getLong(c, TaskToUserColumns.UserGroupId);
				userGroupIds.add(userGroupId);
			}
		}

		Cursor cur = dataBase.query(
				"UserGroup",
				null,
				UserGroupColumns.UserGroupRole.name() + " = ?",
				new String[] {String.valueOf(UserGroupRole.Common.getValue())},
				null,
				null,
				null);

		// Each UserGroup row is read once here, so a group linked through several tasks is still
		// added only once.
		while (cur.moveToNext())
		{
			long userGroupId = getLong(cur, UserGroupColumns.UserGroupId);
			if (userGroupIds.contains(userGroupId))
			{
				UserGroup userGroup = getUserGroupDao().cursorToUserGroup(cur);
				userGroups.add(userGroup);
			}
		}

		return userGroups;
	}
}
