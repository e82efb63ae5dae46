/*
 * Stores attendance event logs in the SQLite EventLog table and works out which scheduled task and
 * event a new punch belongs to. enroll gets the task, event, task start and the user's latest
 * earlier log from resolveTaskForEvent. It then checks the restricted in and out windows, inserts
 * the log through linkEventLog, saves identification images and writes the daily, weekly and
 * monthly work totals into the caller's result. placeEventLog places a log against the user's
 * schedules again, replacing any existing row with a new one that records the old id in
 * ChangedFrom. Logs with event id 1 and 2 are chained through previous and next ids;
 * relinkNeighbours rebuilds that chain for one user and task around a task start, and invalidation
 * only flags rows as deleted.
 */
package com.pelnenor.ncheck.dataService.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenor.ncheck.dataService.bo.Device;
import com.pelnenor.ncheck.dataService.bo.Event;
import com.pelnenor.ncheck.dataService.bo.EventLog;
import com.pelnenor.ncheck.dataService.bo.IdentificationTypeValuePair;
import com.pelnenor.ncheck.dataService.bo.Task;
import com.pelnenor.ncheck.dataService.bo.TaskToUserGroupShedule;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.util.EventLogStatus;
import com.pelnenor.ncheck.dataService.bo.util.EventLogType;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.util.TaskEnrollEventData;
import com.pelnenor.ncheck.dataService.bo.util.TaskEnrollmentStatusCode;
import com.pelnenor.ncheck.dataService.bo.view.UserWorkingDetailsView;
import com.pelnenor.ncheck.dataService.service.DataServiceImpl.EnrollmentParams;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.tables.EventLogColumns;
import com.pelnenor.ncheck.dataService.tables.EventLogDataColumns;
import com.pelnenor.ncheck.dataService.tables.UserGroupColumns;
import com.pelnenor.ncheck.dataService.taskLinks.TaskToUserColumns;
import com.pelnenor.ncheck.dataService.db.column.IdColumn;
import com.pelnenor.ncheck.dataService.attendance.query.EventLogQueries;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.logging.AppLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventLogDao extends BaseDao<EventLog> {
	/**
	 * Log tag passed to AppLogger by every message in this class.
	 */
	private static final String TAG = "i";
	/**
	 * Formats time stamps into the text that the DATETIME( ? ) arguments of findLastEventLog and
	 * relinkNeighbours are compared against; one instance is shared by all calls on this DAO.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	/**
	 * Outcome of placeEventLog: insertedId stays -1 when nothing was inserted, and noSchedule is
	 * true when no schedule matched the log's time stamp. replaced reports whether an existing row
	 * was invalidated, is true when the log had no id yet, and stays false when noSchedule is set.
	 */
	public class EventLogPlacement {
		public long insertedId;
		public boolean pending;
		public boolean replaced;
		public boolean noSchedule;
	}

	public EventLogDao(DaoManager daoManager) {
		super(daoManager);
	}

	/**
	 * Inserts eventLog and links it to lastEventLog, the user's latest earlier log, through the
	 * previous and next ids. It then optionally rebuilds the chain around the new task start and
	 * logs an id change. Returns the new row id. The delete flag marks lastEventLog deleted and
	 * hands its links over to the new row instead.
	 */
	private long linkEventLog(EventLog eventLog, EventLog lastEventLog, boolean doRelink, boolean delete) {
		// A last event (id 2) that follows a log of another event takes that log as its previous
		// link before insertion, so the stored row already points back.
		if ((eventLog.getEventId() == 2L) && (lastEventLog != null)
				&& (lastEventLog.getEventId() != 2L))
			eventLog.setPreviousEventLogId(lastEventLog.getEventLogId());

		// The row is read back so the link updates below work on what was actually stored,
		// including the id SQLite assigned.
		long insertedId = insertEventLog(eventLog);
		EventLog insertedEventLog = getEventLogById(insertedId);

		if (insertedEventLog.getEventId() == 2L) {
			if (lastEventLog != null) {
				if (delete) {
					lastEventLog.setIsDeleted(true);
					EventLog loadedEventLog = getEventLogById(lastEventLog.getPreviousEventLogId());
					if (loadedEventLog != null) {
						loadedEventLog.setNextEventLogId(insertedId);
						insertedEventLog.setPreviousEventLogId(loadedEventLog.getEventLogId());
						updateEventLog(loadedEventLog);
					}
					updateEventLog(lastEventLog);
					updateEventLog(eventLog);
				} else {
					// Only a log of another event is linked forward, so two last events in a row
					// stay unlinked. Both rows are rewritten: the earlier one gains the next id
					// and the new one the previous id.
					if (lastEventLog.getEventId() != 2L) {
						EventLog previousLog = getEventLogById(lastEventLog.getEventLogId());
						previousLog.setNextEventLogId(insertedId);
						insertedEventLog.setPreviousEventLogId(lastEventLog.getEventLogId());
						updateEventLog(previousLog);
						updateEventLog(insertedEventLog);
					}
				}
			}
		}

		// For a first event (id 1) with delete set, the new row inherits the deleted log's next
		// link.
		if (eventLog.getEventId() == 1L) {
			if (lastEventLog != null) {
				if (delete) {
					getEventLogById(lastEventLog.getEventLogId()).setIsDeleted(true);
					if (lastEventLog.getNextEventLogId() >= 0)
						insertedEventLog.setNextEventLogId(lastEventLog.getNextEventLogId());
					updateEventLog(lastEventLog);
					updateEventLog(insertedEventLog);
				}
			}
		}

		// Reloaded so that relinking and the ChangedFrom check see the stored row rather than the
		// caller's object.
		eventLog = getEventLogById(insertedId);
		if (doRelink) {
			relinkNeighbours(eventLog);
		}

		// ChangedFrom is set by placeEventLog when a row replaces an older one; the old and new
		// ids are then logged.
		if (eventLog.getChangedFrom() > 0) {
			logIdChange(eventLog.getChangedFrom(), insertedId);
		}

		return insertedId;
	}

	/**
	 * Returns the seconds from timeStamp to the end of the task window that starts i days away
	 * from timeStamp's day. As a side effect it writes that window's start into taskStart, which
	 * the callers read back after each call. Example: start 08:00, span 9 h, time stamp 18:00 and
	 * i = 0 give an end of 17:00 and an offset of -3600. With first set this becomes 3600;
	 * otherwise it becomes -3600 + 86400 * 7 = 601200, which ranks a window that already ended
	 * behind any later one.
	 */
	private long computeOffsetSeconds(TaskToUserGroupShedule shedule, Date timeStamp, int i, Date taskStart, boolean first) {
		taskStart.setTime(DateUtils.addDays(DateUtils.addSecondsFromMidnight(timeStamp,
				shedule.getTask().getStartTimeSeconds()), i).getTime());
		long offset = (DateUtils.addSeconds(taskStart, shedule.getTask().getSpanTimeSeconds()).getTime() - timeStamp
				.getTime()) / 1000;
		if (offset < 0)
			if (i == 0 && first)
				offset = Math.abs(offset);
			else
				offset += 24 * 60 * 60 * (7 - i);
		return offset;
	}

	/**
	 * Returns the newest non-deleted log of this user and customer at or before timeStamp; among
	 * equal time stamps the higher id wins. Returns null when there is none.
	 */
	private EventLog findLastEventLog(long customerId, long userId, Date timeStamp) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		db = getDatabase().getReadableDatabase();

		String selection = EventLogColumns.CustomerId.name() + " = ? AND " + EventLogColumns.UserId.name() + " = ? AND "
				+ EventLogColumns.TimeStamp.name() + " <= DATETIME( ? ) AND " + EventLogColumns.IsDeleted + " = ? ";
		String[] selectionArgs = { String.valueOf(customerId), String.valueOf(userId), dateFormat.format(timeStamp), "0" };

		cursor = db.query("EventLog", null, selection, selectionArgs, null, null, EventLogColumns.TimeStamp.name()
				+ " DESC, " + EventLogColumns.EventLogId.name() + " DESC");
		if (cursor.moveToFirst())
			return getEventLogDao().cursorToEventLog(cursor);
		return null;
	}

	/**
	 * Builds an unsaved self log for enroll. It copies the task's work, span and overtime seconds,
	 * so the log keeps the task's values at the moment of the punch, and records no attendant
	 * (-1).
	 */
	private static EventLog buildEventLog(long customerId, Date timeStamp, String lat, String lon, String altitude,
			String address, long userId, Device device, Task task, Event event, Date taskStart) {
		EventLog eventLog = new EventLog();
		eventLog.setCustomerId(customerId);
		eventLog.setTaskId(task.getTaskId());
		eventLog.setEventId(event.getEventId());
		eventLog.setDeviceId(device.getDeviceId());
		eventLog.setUserId(userId);
		eventLog.setAttendantId(-1);
		eventLog.setTimeStamp(timeStamp);
		eventLog.setCreatedDate(new Date(System.currentTimeMillis()));
		eventLog.setIsDeleted(false);
		eventLog.setModifiedDate(new Date(System.currentTimeMillis()));
		eventLog.setLogType(EventLogType.Self);
		eventLog.setWorkTimeInSeconds(task.getWorkTmeInSeconds());
		eventLog.setTaskStart(taskStart);
		eventLog.setTaskEndInSeconds(task.getSpanTimeSeconds());
		eventLog.setOTStartInSeconds(task.getOTStartInSeconds());
		eventLog.setOTEndInSeconds(task.getOTEndInSeconds());

		eventLog.setLat(lat);
		eventLog.setLon(lon);
		eventLog.setAlt(altitude);
		eventLog.setAddress(address);
		return eventLog;
	}

	/**
	 * Collects the schedules of every task linked to any user group of the user, reading
	 * UserToUserGroup and then TaskToUserGroup for each group. A time-restricted link counts only
	 * when timeStamp lies strictly between its start and end, and a schedule equal to one already
	 * collected is skipped.
	 */
	private List<TaskToUserGroupShedule> loadSchedules(long userId, Date timeStamp) {
		List<TaskToUserGroupShedule> schedules = new ArrayList<TaskToUserGroupShedule>();

		SQLiteDatabase db = getDatabase().getReadableDatabase();

		Cursor cursor = db.query("UserToUserGroup", null, IdColumn.UserId.name() + " = ? ",
				new String[] { String.valueOf(userId) }, null, null, null, null);

		while (cursor.moveToNext()) {
			long userGroupId = getLong(cursor, UserGroupColumns.UserGroupId);
			Cursor tskCursor = db.query("TaskToUserGroup", null, TaskToUserColumns.UserGroupId.name() + " = ? ",
					new String[] { String.valueOf(userGroupId) }, null, null, null, null);
			while (tskCursor.moveToNext()) {
				TaskToUserGroupShedule taskToUserGroupShedule = new TaskToUserGroupShedule();
				long taskId = getLong(tskCursor, TaskToUserColumns.TaskId);
				taskToUserGroupShedule.setTask(getTaskDao().getTask(taskId));
				taskToUserGroupShedule.setUserGroup(getUserGroupDao().getUserGroup(userGroupId));
				taskToUserGroupShedule.setTimeRestricted(getBoolean(tskCursor, TaskToUserColumns.timeRestricted));
				if (taskToUserGroupShedule.isTimeRestricted()) {
					taskToUserGroupShedule.setStart(getString(tskCursor, TaskToUserColumns.startTime));
					taskToUserGroupShedule.setEnd(getString(tskCursor, TaskToUserColumns.endTime));
				}

				if (!schedules.contains(taskToUserGroupShedule)) {
					if (!taskToUserGroupShedule.isTimeRestricted()
							|| (timeStamp.after(DateUtils.parseIsoDateTime(taskToUserGroupShedule.getStart())) && timeStamp
									.before(DateUtils.parseIsoDateTime(taskToUserGroupShedule.getEnd())))) {
						// The flag and string are set on the object after it is added to the list,
						// and they still reach the caller because the list holds that same object.
						schedules.add(taskToUserGroupShedule);
						long scheduleFlag = getLong(tskCursor, TaskToUserColumns.SheduleFlag);
						String scheduleString = getString(tskCursor, TaskToUserColumns.SheduleString);
						taskToUserGroupShedule.setSheduleFlag(scheduleFlag);
						taskToUserGroupShedule.setSheduleString(scheduleString);
					}
				}
			}
		}

		return schedules;
	}

	/**
	 * Keeps, in their original order, the non-null schedules whose IsDayPermitted accepts the
	 * given day; null entries are dropped.
	 */
	private List<TaskToUserGroupShedule> filterByDay(Date timeStamp, List<TaskToUserGroupShedule> schedules) {
		List<TaskToUserGroupShedule> ret = new ArrayList<TaskToUserGroupShedule>();
		for (TaskToUserGroupShedule schedule : schedules) {
			if (schedule != null) {
				if (schedule.IsDayPermitted(timeStamp)) {
					ret.add(schedule);
				}
			}
		}
		return ret;
	}

	private void logIdChange(long from, long to) {
		AppLogger.logInfo(TAG, "Old ID: " + from + " New ID: " + to);
	}

	/**
	 * Fills the daily, weekly and monthly work totals of ret for this user and task from the first
	 * row of each query. The day range comes from the customer's start time of day, and the same
	 * start and end are passed to all three queries. A null or empty result leaves that total
	 * unset.
	 */
	private void fillWorkSummary(long customerId, Date timeStamp, Task task, long userId,
			NCheckServiceObject<TaskEnrollEventData> ret) {
		UserWorkingDetailsView detailsView;

		Date[] rangeDates = DateUtils.dayRange(timeStamp, timeStamp, getSettingsDao().getStartTimeOfDay(customerId));
		Date start = rangeDates[0];
		Date end = rangeDates[1];

		List<UserWorkingDetailsView> daily = getEventDao().getWorkingDetailsPage(customerId, task.getTaskId(), userId,
				-1, start, end, -1, -1);
		if (daily != null && daily.size() > 0) {
			detailsView = daily.get(0);
			// Decimal hours are converted to milliseconds for the ISO duration; for example, 7.5 h
			// gives 7.5 * 3600000 = 27000000 ms.
			ret.ReturnValue.setDailyWork(DateUtils.toIsoDuration((long) (detailsView.getWorkingHoursDecimal() * 60 * 60 * 1000)));
		}

		List<UserWorkingDetailsView> weekly = getEventDao().getWeeklyWorkingDetails(customerId, task.getTaskId(), userId,
				-1, start, end, -1, -1);
		if (weekly != null && weekly.size() > 0) {
			detailsView = weekly.get(0);
			ret.ReturnValue.setWeeklyWork(DateUtils.toIsoDuration((long) (detailsView.getWorkingHoursDecimal() * 60 * 60 * 1000)));
		}

		List<UserWorkingDetailsView> monthly = getEventDao().getMonthlyWorkingDetails(customerId, task.getTaskId(), userId,
				-1, start, end, -1, -1);
		if (monthly != null && monthly.size() > 0) {
			detailsView = monthly.get(0);
			ret.ReturnValue.setMonthlyWork(DateUtils.toIsoDuration((long) (detailsView.getWorkingHoursDecimal() * 60 * 60 * 1000)));
		}
	}

	/**
	 * Soft-deletes the log by setting IsDeleted, optionally marks it ReplacedByNewLog, and
	 * optionally rebuilds its neighbours' links. Returns false only when no row has logId.
	 */
	private boolean invalidateLog(long logId, boolean changedStatus, boolean relink) {
		boolean ret = true;
		EventLogDao eventLogDao = getEventLogDao();
		EventLog eventLog = eventLogDao.getEventLogById(logId);
		if (eventLog != null) {
			eventLog.setIsDeleted(true);
			if (changedStatus)
				eventLog.setStatus(EventLogStatus.ReplacedByNewLog.getValue());
			eventLogDao.updateEventLog(eventLog);

			// relinkNeighbours reads only non-deleted rows, so the flagged row is left out of the
			// rebuilt chain.
			if (relink)
				relinkNeighbours(eventLog);
		} else
			ret = false;

		return ret;
	}

	/**
	 * Stores one image for the log in EventLogData together with the current time. Returns false
	 * for a null image or when the insert returns -1.
	 */
	private boolean saveImage(long eventLogId, byte[] img) {
		if (img == null)
			return false;

		SQLiteDatabase database = getDatabase().getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(EventLogDataColumns.EventLogId.name(), eventLogId);
		values.put(EventLogDataColumns.Image.name(), img);
		values.put(EventLogDataColumns.TimeStamp.name(), DateUtils.formatIso(new Date(System.currentTimeMillis())));
		if (database.insert("EventLogData", null, values) >= 0)
			return true;

		return false;
	}

	/**
	 * True when date lies in the inclusive restricted-in window on taskStart's day. The window
	 * opens at the restricted-in start seconds and lasts for the restricted-in end seconds.
	 * Example: start 28800 and end 3600 give 08:00 to 09:00, and 09:00 itself counts as inside.
	 */
	private static boolean isWithinRestrictedIn(Date date, Task task, Date taskStart) {
		Date dayDate = DateUtils.addSecondsFromMidnight(taskStart, task.getRestrictedInStartInSeconds());
		Date start = dayDate;
		Date end = DateUtils.addSeconds(start, task.getRestrictedInEndInSeconds());
		return !(date.before(start) || date.after(end));
	}

	/**
	 * Returns {task, event, taskStart, lastEventLog} for a punch. If the user's latest earlier log
	 * is for the first event of eventList and its task is still current, the punch becomes the
	 * list's last event on that task and task start. Otherwise the punch is the first event, and
	 * the scheduled task with the smallest offset wins; task is null when no schedule qualifies.
	 * eventList must not be empty.
	 */
	private Object[] resolveTaskForEvent(long customerId, User user, Date timeStamp, List<Event> eventList) {

		Date taskStart = new Date(Long.MAX_VALUE);
		Event event;
		Task task = null;
		long minOffset = Long.MAX_VALUE;
		long maxOffset = Long.MIN_VALUE;

		Task lastTask = null;
		long maxDate = Long.MAX_VALUE;
		Date backwardStart = taskStart;

		EventLog lastEventLog = findLastEventLog(customerId, user.getUserId(), timeStamp);
		if (lastEventLog != null && lastEventLog.getEventId() == eventList.get(0).getEventId()) {
			lastTask = getTaskDao().getTask(lastEventLog.getTaskId());
			if (lastTask != null) {
				boolean timeWarning = false;
				// When the shift-selection setting is on, the earlier log stops counting as
				// current if the day differs from its task start. For restricted-out tasks it also
				// stops counting once timeStamp reaches the end of the restricted-out window.
				if (getSettingsDao().isShiftSelectionCurrent()) {
					if (!EventLogQueries.isSameDay(lastEventLog.getTaskStart(), timeStamp)) {
						timeWarning = true;
					} else if (lastTask.isRestrictedOut()) {
						Date restrictedOut = DateUtils.addSecondsFromMidnight(lastEventLog.getTaskStart(),
								lastTask.getRestrictedOutStartInSeconds());
						restrictedOut = DateUtils.addSeconds(restrictedOut, lastTask.getRestrictedOutEndInSeconds());
						if (!timeStamp.before(restrictedOut))
							timeWarning = true;
					}
				}

				if (!timeWarning) {
					event = eventList.get(eventList.size() - 1);
					return new Object[] { lastTask, event, lastEventLog.getTaskStart(), lastEventLog };
				}
			}
		}

		// Pick the scheduled task closest to the time stamp
		event = eventList.get(0);
		lastTask = null;

		List<TaskToUserGroupShedule> schedules = loadSchedules(user.getUserId(), timeStamp);

		// taskStart is the out-parameter of computeOffsetSeconds, so each winning value is copied
		// before the next call overwrites it.
		taskStart = new Date(timeStamp.getTime());
		// Days from one day back to six days ahead are tried, so a punch after midnight can still
		// fall into a window that began the day before.
		for (int i = -1; i < 7; i++) {
			List<TaskToUserGroupShedule> schedulesFiltered = filterByDay(DateUtils.addDays(timeStamp, i), schedules);
			for (TaskToUserGroupShedule s : schedulesFiltered) {
				// Restricted-in tasks are skipped unless timeStamp lies in the window on the day
				// being tried.
				if (s.getTask().isRestrictedIn() && !isWithinRestrictedIn(timeStamp, s.getTask(), DateUtils.addDays(timeStamp, i)))
					continue;
				// The flag is whether the first event of the list has id 2; when it is set, a
				// window of today that has already ended counts by its distance from timeStamp.
				long offset = computeOffsetSeconds(s, timeStamp, i, taskStart, event.getEventId() == 2L);
				// Only strictly smaller offsets win, so on a tie the schedule met first is kept.
				if (offset < minOffset) {
					task = s.getTask();
					backwardStart = new Date(taskStart.getTime());
					minOffset = offset;
				} else if (offset > maxOffset) {
					lastTask = s.getTask();
					maxDate = taskStart.getTime();
					maxOffset = offset;
				}
			}
			if (task == null && lastTask != null) {
				if (isWithinRestrictedIn(timeStamp, lastTask, backwardStart)) {
					backwardStart = new Date(maxDate);
					task = lastTask;
				}
			}
		}
		taskStart = backwardStart;

		return new Object[] { task, event, taskStart, lastEventLog };
	}

	/**
	 * Rebuilds the previous and next links of every non-deleted log of the same user, task and
	 * customer whose task start lies within one day either side of eventLog's task start, walking
	 * them by time stamp and then id. Each first event (id 1) has its links cleared. Each last
	 * event (id 2) is linked only to the row just before it, when that row is not a last event and
	 * isSameWindow puts both starts in the same task window; it then takes over that row's task
	 * start.
	 */
	private void relinkNeighbours(EventLog eventLog) {

		// Example: a task start at 08:00 on day D gives a range from 08:00 on D-1 to 08:00 on D+1,
		// with both ends included.
		Date targetDate = DateUtils.addDays(eventLog.getTaskStart(), 1);
		Date sourceDate = DateUtils.addDays(targetDate, -2);

		SQLiteDatabase database = getDatabase().getReadableDatabase();
		String selection = EventLogColumns.TaskStart.name() + " >= DATETIME( ? ) AND " + EventLogColumns.TaskStart.name()
				+ " <= DATETIME( ? ) AND " + EventLogColumns.UserId.name() + " = ? AND " + EventLogColumns.IsDeleted.name()
				+ " = ? AND " + EventLogColumns.TaskId.name() + " = ? AND " + EventLogColumns.CustomerId.name() + " = ? AND "
				+ EventLogColumns.IsDeleted + " = ?";
		String[] selectionArgs = new String[] { dateFormat.format(sourceDate), dateFormat.format(targetDate),
				String.valueOf(eventLog.getUserId()), "0", String.valueOf(eventLog.getTaskId()),
				String.valueOf(eventLog.getCustomerId()), String.valueOf(0) };
		Cursor cursor = database.query("EventLog", null, selection, selectionArgs, null, null,
				EventLogColumns.TimeStamp.name() + " ASC, " + EventLogColumns.EventLogId.name() + " ASC");

		// The task is looked up once from eventLog, which works because every row in the range has
		// the same task id.
		Task task = getTaskDao().getTask(eventLog.getTaskId());
		EventLog prevEl = null;
		while (cursor.moveToNext()) {
			EventLog el = cursorToEventLog(cursor);
			if (el.getEventId() == 1L) {
				el.setNextEventLogId(-1);
				el.setPreviousEventLogId(-1);
			} else if (el.getEventId() == 2L) {
				el.setNextEventLogId(-1);
				if (prevEl != null && prevEl.getEventId() != 2L
						&& EventLogQueries.isSameWindow(task.getStartTimeSeconds(), task.getSpanTimeSeconds(), prevEl.getTaskStart(),
								el.getTaskStart())) {
					el.setPreviousEventLogId(prevEl.getEventLogId());
					prevEl.setNextEventLogId(el.getEventLogId());
					el.setTaskStart(prevEl.getTaskStart());
					// prevEl was already written in its own pass with next = -1, so it is written
					// again to keep the new link.
					updateEventLog(prevEl);
				} else {
					el.setPreviousEventLogId(-1);
				}
			}
			// Rows of other event ids keep their links but are still rewritten, which refreshes
			// their modified date.
			updateEventLog(el);
			prevEl = el;
		}
	}

	/**
	 * Inserts the log with created and modified dates set to now, overriding any values already on
	 * the object. Returns the new row id, or -1 when the insert fails.
	 */
	public long insertEventLog(EventLog eventLog) {
		eventLog.setModifiedDate(new Date());
		eventLog.setCreatedDate(new Date());
		SQLiteDatabase database = getDatabase().getWritableDatabase();
		long id = database.insert("EventLog", null, toContentValues(eventLog));
		if (id == -1)
			AppLogger.logInfo(TAG, "Event log not inserted");
		return id;
	}

	/**
	 * Maps the current cursor row to a new EventLog; previousIndex and nextIndex hold the chain
	 * links, and TaskSpanSeconds holds the task end seconds. readEventLog repeats this mapping
	 * into an existing object, so the two must change together.
	 */
	public EventLog cursorToEventLog(Cursor cursor) {
		EventLog eventLog = new EventLog();

		eventLog.setEventLogId(getLong(cursor, EventLogColumns.EventLogId));
		eventLog.setSystemId(getString(cursor, EventLogColumns.SystemId));
		eventLog.setAttendantId(getLong(cursor, EventLogColumns.AttendantId));
		eventLog.setUserId(getLong(cursor, EventLogColumns.UserId));
		eventLog.setEventId(getLong(cursor, EventLogColumns.EventId));
		eventLog.setDeviceId(getLong(cursor, EventLogColumns.DeviceId));
		eventLog.setDescription(getString(cursor, EventLogColumns.Description));
		eventLog.setCustomerId(getLong(cursor, EventLogColumns.CustomerId));
		eventLog.setCreatedDate(getDate(cursor, EventLogColumns.CreatedDate));
		eventLog.setModifiedDate(getDate(cursor, EventLogColumns.ModifiedDate));
		eventLog.setTaskId(getLong(cursor, EventLogColumns.TaskId));
		eventLog.setTimeStamp(getDate(cursor, EventLogColumns.TimeStamp));
		eventLog.setLogType(EventLogType.getEnumValue((int) getLong(cursor, EventLogColumns.LogType)));
		eventLog.setIsDeleted(getBoolean(cursor, EventLogColumns.IsDeleted));
		eventLog.setChangedFrom(getLong(cursor, EventLogColumns.ChangedFrom));
		eventLog.setStatus((int) getLong(cursor, EventLogColumns.Status));
		eventLog.setPreviousEventLogId(getLong(cursor, EventLogColumns.previousIndex));
		eventLog.setWorkTimeInSeconds(getLong(cursor, EventLogColumns.WorkTimeSeconds));
		eventLog.setTaskStart(getDate(cursor, EventLogColumns.TaskStart));
		eventLog.setTaskEndInSeconds(getLong(cursor, EventLogColumns.TaskSpanSeconds));
		eventLog.setOTStartInSeconds(getLong(cursor, EventLogColumns.OTSartSeconds));
		eventLog.setOTEndInSeconds(getLong(cursor, EventLogColumns.OTEndSeconds));

		eventLog.setLat(getString(cursor, EventLogColumns.Lat));
		eventLog.setLon(getString(cursor, EventLogColumns.Lon));
		eventLog.setAlt(getString(cursor, EventLogColumns.Alt));
		eventLog.setNextEventLogId(getLong(cursor, EventLogColumns.nextIndex));
		eventLog.setAddress(getString(cursor, EventLogColumns.Address));
		return eventLog;
	}

	/**
	 * Uses the same mapping as cursorToEventLog but fills the caller's object instead of a new
	 * one.
	 */
	public void readEventLog(Cursor cursor, EventLog el) {
		el.setEventLogId(getLong(cursor, EventLogColumns.EventLogId));
		el.setSystemId(getString(cursor, EventLogColumns.SystemId));
		el.setAttendantId(getLong(cursor, EventLogColumns.AttendantId));
		el.setUserId(getLong(cursor, EventLogColumns.UserId));
		el.setEventId(getLong(cursor, EventLogColumns.EventId));
		el.setDeviceId(getLong(cursor, EventLogColumns.DeviceId));
		el.setDescription(getString(cursor, EventLogColumns.Description));
		el.setCustomerId(getLong(cursor, EventLogColumns.CustomerId));
		el.setCreatedDate(getDate(cursor, EventLogColumns.CreatedDate));
		el.setModifiedDate(getDate(cursor, EventLogColumns.ModifiedDate));
		el.setTaskId(getLong(cursor, EventLogColumns.TaskId));
		el.setTimeStamp(getDate(cursor, EventLogColumns.TimeStamp));
		el.setLogType(EventLogType.getEnumValue((int) getLong(cursor, EventLogColumns.LogType)));
		el.setIsDeleted(getBoolean(cursor, EventLogColumns.IsDeleted));
		el.setChangedFrom(getLong(cursor, EventLogColumns.ChangedFrom));
		el.setStatus((int) getLong(cursor, EventLogColumns.Status));
		el.setPreviousEventLogId(getLong(cursor, EventLogColumns.previousIndex));
		el.setWorkTimeInSeconds(getLong(cursor, EventLogColumns.WorkTimeSeconds));
		el.setTaskStart(getDate(cursor, EventLogColumns.TaskStart));
		el.setTaskEndInSeconds(getLong(cursor, EventLogColumns.TaskSpanSeconds));
		el.setOTStartInSeconds(getLong(cursor, EventLogColumns.OTSartSeconds));
		el.setOTEndInSeconds(getLong(cursor, EventLogColumns.OTEndSeconds));

		el.setLat(getString(cursor, EventLogColumns.Lat));
		el.setLon(getString(cursor, EventLogColumns.Lon));
		el.setAlt(getString(cursor, EventLogColumns.Alt));
		el.setNextEventLogId(getLong(cursor, EventLogColumns.nextIndex));
		el.setAddress(getString(cursor, EventLogColumns.Address));
	}

	/**
	 * Records one punch for params.user, taking the task and event from resolveTaskForEvent. A
	 * first event outside the task's restricted-in window, or a last event outside its
	 * restricted-out window, ends with TasksNotFound. On success the new id, task, event and work
	 * totals go into ret with Code Ok and status EnrolledForEvent; every other outcome leaves
	 * ret.Code untouched.
	 */
	public void enroll(EnrollmentParams params, NCheckServiceObject<TaskEnrollEventData> ret) {
		Object[] r = resolveTaskForEvent(params.customerId, params.user, params.timeStamp, params.eventList);
		Task task = (Task) r[0];
		Event event = (Event) r[1];
		Date taskStart = (Date) r[2];
		EventLog lastEventLog = (EventLog) r[3];
		if (task != null) {
			if (event != null) {
				// These windows are placed on the time stamp's own day through
				// addSecondsFromMidnight on params.timeStamp.
				if (event.getEventId() == 1L && task.RestrictedIn) {
					Date dayDate = DateUtils.addSecondsFromMidnight(params.timeStamp, task.getRestrictedInStartInSeconds());
					Date start = dayDate;
					Date end = DateUtils.addSeconds(start, task.getRestrictedInEndInSeconds());
					if (params.timeStamp.getTime() < start.getTime() || (params.timeStamp.getTime() > end.getTime())) {
						ret.ReturnValue.setStatus(TaskEnrollmentStatusCode.TasksNotFound);
						return;
					}
				}
				if (event.getEventId() == 2L) {
					if (task.isRestrictedOut()) {
						Date dayDate = DateUtils.addSecondsFromMidnight(params.timeStamp, task.getRestrictedOutStartInSeconds());
						Date start = dayDate;
						Date end = DateUtils.addSeconds(start, task.getRestrictedOutEndInSeconds());
						if (params.timeStamp.getTime() < start.getTime() || (params.timeStamp.getTime() > end.getTime())) {
							ret.ReturnValue.setStatus(TaskEnrollmentStatusCode.TasksNotFound);
							return;
						}
					}
				}

				// An empty device event list means the device accepts every event in eventList;
				// params is changed in place.
				if (params.deviceEvents.size() == 0)
					params.deviceEvents = params.eventList;
				boolean result = true;
				// contains relies on Event's equals.
				if (params.deviceEvents.contains(event)) {
					long id = 0;
					EventLog eventLog = buildEventLog(params.customerId, params.timeStamp, params.remark, params.reference,
							params.comment, params.message, params.user.getUserId(), params.device, task, event, taskStart);
					try {
						// No relink and no delete: the new row is only chained to lastEventLog.
						id = linkEventLog(eventLog, lastEventLog, false, false);
						result = id >= 0;

						if (result) {
							// Images are saved only for Face, Fp and Iris identifications, and
							// only when the settings allow it for this customer and task. The
							// result of saveImage is ignored, so a failed image save does not fail
							// the enrollment.
							if (getSettingsDao().shouldSaveEventLogImages(params.customerId, eventLog.getTaskId())) {
								for (IdentificationTypeValuePair identification : params.identifications) {
									if (identification.getIdType() == IdentificationType.Face
											|| identification.getIdType() == IdentificationType.Fp
											|| identification.getIdType() == IdentificationType.Iris)
										saveImage(id, identification.getImageData());
								}
							}
						}
					} catch (Exception e) {
						// Any exception from the link or image steps becomes EnrollmentFailed in
						// the finally block.
						result = false;
					} finally {
						// The finally block sets the status on both paths, so a failure still
						// reaches the caller through ret.
						if (result) {
							fillWorkSummary(params.customerId, params.timeStamp, task, params.user.getUserId(), ret);
							ret.ReturnValue.setTasks(Collections.singletonList(task));
							ret.ReturnValue.setEvents(Collections.singletonList(event));
							ret.ReturnValue.setInsertedId(id);
							ret.Code = ReturnCode.Ok;
							ret.ReturnValue.setStatus(TaskEnrollmentStatusCode.EnrolledForEvent);
						} else {
							ret.ReturnValue.setStatus(TaskEnrollmentStatusCode.EnrollmentFailed);
						}
					}
				} else {
					// For event ids other than 1 and 2 the status is left as it was.
					if (event.getEventId() == 1L) {
						ret.ReturnValue.setStatus(TaskEnrollmentStatusCode.FirstEventNotFound);
					}
					if (event.getEventId() == 2L)
						ret.ReturnValue.setStatus(TaskEnrollmentStatusCode.LastEventNotFound);
				}
			} else
				ret.ReturnValue.setStatus(TaskEnrollmentStatusCode.EventNotFound);
		} else
			ret.ReturnValue.setStatus(TaskEnrollmentStatusCode.TasksNotFound);
	}

	/**
	 * Removes the row outright, unlike invalidateEventLog, which only sets IsDeleted. Neighbours'
	 * links are not rebuilt, and the row count is logged.
	 */
	@Override
	public boolean delete(long id) {
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		int rows = db.delete("EventLog", EventLogColumns.EventLogId.name() + " = ? ",
				new String[] { String.valueOf(id) });
		AppLogger.logInfo(TAG, "Deleted Rows: " + rows);
		return rows >= 0;
	}

	/**
	 * Reads the row with this id whether or not it is deleted; returns null when none exists.
	 */
	public EventLog getEventLogById(long id) {
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		String selection = EventLogColumns.EventLogId.name() + " = ?";
		String[] selectionArgs = { String.valueOf(id) };
		Cursor cursor = db.query("EventLog", null, selection, selectionArgs, null, null, null);
		if (cursor.moveToFirst()) {
			return cursorToEventLog(cursor);
		} else {
			return null;
		}
	}

	/**
	 * Writes every column of the object over the row with its id, after setting the modified date
	 * to now.
	 */
	public boolean updateEventLog(EventLog eventLog) {
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		eventLog.setModifiedDate(new Date());
		long rowsAffected = db.update("EventLog", toContentValues(eventLog), EventLogColumns.EventLogId.name()
				+ " = ?", new String[] { String.valueOf(eventLog.getEventLogId()) });
		return rowsAffected != -1;
	}

	/**
	 * The id is left out when it is -1 so that SQLite assigns one on insert. Dates are stored
	 * through DateUtils.formatDateTimeMillis, the same text findLogs compares against. The log
	 * type must be set because its value is read.
	 */
	public ContentValues toContentValues(EventLog eventLog) {
		ContentValues values = new ContentValues();
		if (eventLog.getEventLogId() != -1)
			values.put(EventLogColumns.EventLogId.name(), eventLog.getEventLogId());

		values.put(EventLogColumns.SystemId.name(), eventLog.getSystemId());
		values.put(EventLogColumns.AttendantId.name(), eventLog.getAttendantId());
		values.put(EventLogColumns.UserId.name(), eventLog.getUserId());
		values.put(EventLogColumns.EventId.name(), eventLog.getEventId());

		values.put(EventLogColumns.DeviceId.name(), eventLog.getDeviceId());
		values.put(EventLogColumns.Description.name(), eventLog.getDescription());
		values.put(EventLogColumns.CustomerId.name(), eventLog.getCustomerId());

		values.put(EventLogColumns.CreatedDate.name(), DateUtils.formatDateTimeMillis(eventLog.getCreatedDate()));
		values.put(EventLogColumns.ModifiedDate.name(), DateUtils.formatDateTimeMillis(eventLog.getModifiedDate()));

		values.put(EventLogColumns.TaskId.name(), eventLog.getTaskId());
		values.put(EventLogColumns.TimeStamp.name(), DateUtils.formatDateTimeMillis(eventLog.getTimeStamp()));

		values.put(EventLogColumns.IsDeleted.name(), eventLog.isIsDeleted());
		values.put(EventLogColumns.LogType.name(), eventLog.getLogType().getValue());
		values.put(EventLogColumns.ChangedFrom.name(), eventLog.getChangedFrom());
		values.put(EventLogColumns.Status.name(), eventLog.getStatus());

		values.put(EventLogColumns.previousIndex.name(), eventLog.getPreviousEventLogId());
		values.put(EventLogColumns.WorkTimeSeconds.name(), eventLog.getWorkTimeInSeconds());
		values.put(EventLogColumns.TaskStart.name(), DateUtils.formatDateTimeMillis(eventLog.getTaskStart()));

		values.put(EventLogColumns.TaskSpanSeconds.name(), eventLog.getTaskEndInSeconds());
		values.put(EventLogColumns.OTSartSeconds.name(), eventLog.getOTStartInSeconds());
		values.put(EventLogColumns.OTEndSeconds.name(), eventLog.getOTEndInSeconds());

		values.put(EventLogColumns.Lat.name(), eventLog.getLat());
		values.put(EventLogColumns.Lon.name(), eventLog.getLon());
		values.put(EventLogColumns.Alt.name(), eventLog.getAlt());
		values.put(EventLogColumns.nextIndex.name(), eventLog.getNextEventLogId());
		values.put(EventLogColumns.Address.name(), eventLog.getAddress());

		return values;
	}

	/**
	 * Returns the most recently modified log of the customer, deleted rows included, or null when
	 * it has none.
	 */
	public EventLog findLatestByCustomer(long customerId) {
		SQLiteDatabase database = getDatabase().getReadableDatabase();
		String selection = EventLogColumns.CustomerId.name() + " = ?";
		String[] selectionArgs = new String[] { String.valueOf(customerId) };
		Cursor cursor = database.query("EventLog", null, selection, selectionArgs, null, null,
				EventLogColumns.ModifiedDate.name() + " DESC");
		if (cursor.moveToFirst()) {
			return cursorToEventLog(cursor);
		} else
			return null;
	}

	/**
	 * Assigns the log to the closest scheduled window of its task and user, copies that task's
	 * timing into it and stores it as a new row. A log that already has an id is first invalidated
	 * with status ReplacedByNewLog, and its id moves into ChangedFrom so the new row records what
	 * it replaced. If no row had that id, nothing is inserted and replaced is false.
	 */
	public EventLogPlacement placeEventLog(EventLog eventLog) {
		EventLogPlacement result = new EventLogPlacement();
		result.pending = false;
		result.insertedId = -1;
		result.noSchedule = false;

		long taskStart = Long.MAX_VALUE;

		// These defaults are always overwritten together with taskStart, and the method returns
		// before using them when no schedule matches.
		long workTmeInSeconds = 8 * 60 * 60;
		long spanTimeSeconds = 24 * 60 * 60 - 1;
		long otStartInSeconds = 0;
		long otEndInSeconds = 0;

		long minOffset = Long.MAX_VALUE;

		List<TaskToUserGroupShedule> schedules = getTaskDao().getSchedules(eventLog.getTaskId(), eventLog.getUserId(),
				eventLog.getTimeStamp());

		// Uses the same day range and offset rule as resolveTaskForEvent but without the
		// restricted-in filter; the smallest offset wins, and ties keep the schedule met first.
		for (int i = -1; i < 7; i++) {
			List<TaskToUserGroupShedule> schedulesFiltered = getEventLogDao().filterByDay(
					DateUtils.addDays(eventLog.getTimeStamp(), i), schedules);
			for (TaskToUserGroupShedule s : schedulesFiltered) {
				// A fresh copy for each schedule receives the window start from
				// computeOffsetSeconds, so a losing candidate cannot change the kept taskStart.
				Date date = new Date(eventLog.getTimeStamp().getTime());
				long offset = computeOffsetSeconds(s, eventLog.getTimeStamp(), i, date,
						eventLog.getEventId() == 2L);
				if (offset < minOffset) {
					taskStart = date.getTime();
					workTmeInSeconds = s.getTask().getWorkTmeInSeconds();
					spanTimeSeconds = s.getTask().getSpanTimeSeconds();
					otStartInSeconds = s.getTask().getOTStartInSeconds();
					otEndInSeconds = s.getTask().getOTEndInSeconds();
					minOffset = offset;
				}
			}
		}

		// taskStart is still unset only when no schedule matched on any of the days tried.
		if (taskStart == Long.MAX_VALUE) {
			result.noSchedule = true;
			return result;
		}

		eventLog.setTaskStart(new Date(taskStart));
		eventLog.setWorkTimeInSeconds(workTmeInSeconds);
		eventLog.setTaskEndInSeconds(spanTimeSeconds);
		eventLog.setOTStartInSeconds(otStartInSeconds);
		eventLog.setOTEndInSeconds(otEndInSeconds);

		boolean replaced = true;
		if (eventLog.getEventLogId() != -1) {
			replaced = invalidateLog(eventLog.getEventLogId(), true, false);
			eventLog.setChangedFrom(eventLog.getEventLogId());
			eventLog.setEventLogId(-1);
		}

		// Inserted with no last log; linkEventLog rebuilds the chain around the new task start and
		// logs the id change when ChangedFrom is set.
		if (replaced)
			result.insertedId = linkEventLog(eventLog, null, true, false);

		result.replaced = replaced;

		return result;
	}

	/**
	 * Soft-deletes the log without changing its status and rebuilds its neighbours' links; returns
	 * false when no row has the id.
	 */
	public boolean invalidateEventLog(long logId) {
		return invalidateLog(logId, false, true);
	}

	/**
	 * Non-deleted logs of the customer and task (either ignored when negative) whose time stamp lies in [from, to],
	 * oldest first.
	 */
	public List<EventLog> findLogs(long customerId, long taskId, Date from, Date to) {
		List<EventLog> logs = new ArrayList<EventLog>();
		// Each id is bound twice, once for the equality and once for CAST(? AS INTEGER) < 0, so a
		// negative id makes its clause true; for example, taskId -1 matches every task. Time
		// stamps are compared as the text produced by formatDateTimeMillis, which is how
		// toContentValues stores them.
		Cursor cursor = getDatabase().getReadableDatabase().query("EventLog", null,
				EventLogColumns.IsDeleted.name() + " = 0 AND (" + EventLogColumns.CustomerId.name() + " = ? OR CAST(? AS INTEGER) < 0) AND ("
						+ EventLogColumns.TaskId.name() + " = ? OR CAST(? AS INTEGER) < 0) AND " + EventLogColumns.TimeStamp.name() + " >= ? AND "
						+ EventLogColumns.TimeStamp.name() + " <= ?",
				new String[] { String.valueOf(customerId), String.valueOf(customerId), String.valueOf(taskId), String.valueOf(taskId), DateUtils.formatDateTimeMillis(from),
						DateUtils.formatDateTimeMillis(to) }, null, null, EventLogColumns.TimeStamp.name() + " ASC");
		while (cursor.moveToNext()) {
			logs.add(cursorToEventLog(cursor));
		}
		cursor.close();
		return logs;
	}

	/** Rebuilds the check-in/check-out links around each of the given logs. */
	public void relinkLogs(List<EventLog> logs) {
		// Each log is reloaded by id so that its stored task start is used, which means every log
		// must still have a row; a missing one yields null.
		for (EventLog log : logs) {
			relinkNeighbours(getEventLogById(log.getEventLogId()));
		}
	}

	/**
	 * Flags every log of the user as deleted in one statement, across all customers, without
	 * touching the previous and next links.
	 */
	public void markUserLogsDeleted(long userId) {
		SQLiteDatabase database = getDatabase().getWritableDatabase();
		database.execSQL(String.format("UPDATE EventLog SET IsDeleted = 1 WHERE UserId = %d", userId));
	}
}
