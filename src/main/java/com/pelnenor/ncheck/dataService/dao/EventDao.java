/*
 * Stores and reads Event rows and their device links through SQLite, and turns attendance records
 * into worked and overtime hours per user per day, which are then summed into week or month
 * totals. calculateWorkingDetails is the core. It loads the attendance records once, picks each
 * user's records and fills in missing start or end times from shift data. It then yields one view
 * per user per day. The weekly and monthly methods first move the start date back to the
 * configured week or month start, call it, then group the daily views by their start date. The
 * working-detail methods slice their results with page, and pageNumber and pageSize both -1 mean
 * no paging.
 */
package com.pelnenor.ncheck.dataService.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenor.ncheck.dataService.bo.Event;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.UserGroup;
import com.pelnenor.ncheck.dataService.bo.common.MissingWorkedEndTimeCalculationMehtod;
import com.pelnenor.ncheck.dataService.bo.common.UserGroupRole;
import com.pelnenor.ncheck.dataService.bo.view.UserWorkingDetailsView;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.storage.database.model.record.DataRecord;
import com.pelnenor.ncheck.dataService.attendance.query.EventLogQueries;
import com.pelnenor.ncheck.dataService.attendance.query.UserUtils;
import com.pelnenor.ncheck.dataService.eventDeviceLinks.EventToDeviceColumns;
import com.pelnenor.ncheck.dataService.db.column.IdColumn;
import com.pelnenor.ncheck.dataService.tables.EventColumns;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.logging.AppLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventDao extends BaseDao<Event> {

	public EventDao(DaoManager daoManager) {
		super(daoManager);
	}

	private static final String TAG = "j";

	/**
	 * Builds one view per selected user per calendar day, from startDate onward, ordered by user
	 * and then by day. Each view holds worked hours and overtime hours as decimal hours. A day
	 * with no usable records still gets a view, with no hours added to it. Records it repairs
	 * (missing start or end) are changed in place in the list that the query returned.
	 */
	private List<UserWorkingDetailsView> calculateWorkingDetails(long customerId, long locationId, long userId,
			long userGroupId, Date startDate, Date endDate) {
		List<UserWorkingDetailsView> workingDetails = new ArrayList<UserWorkingDetailsView>();
		// All attendance records for the range are loaded once and reused for every user and day
		// below.
		List<DataRecord> workingIntervals = EventLogQueries.Queries.getAttendanceRecords(getDatabase()
				.getReadableDatabase(), 1L, 2L, userId, userGroupId, customerId,
				locationId, startDate, endDate, -1, -1);

		// The calculation method decides whether a missing start or end may be filled from shift
		// times. It is read once per call.
		MissingWorkedEndTimeCalculationMehtod missingWorkedEndTimeCalculationMethod = getSettingsDao()
				.getMissingWorkedEndTimeCalculationMethod(customerId);

		// loop on users
		List<User> allUsers = new ArrayList<User>();
		// A negative userId selects a whole group. If userGroupId is also negative, that is the
		// AllCommonUsers group; otherwise it is the given group. A non-negative userId selects
		// just that user.
		if (userId < 0) {
			if (userGroupId < 0) {
				UserGroup allCommonUsers = getUserGroupDao().getUserGroupByRole(UserGroupRole.AllCommonUsers);
				allUsers = getUserGroupDao().getUsersInGroup(allCommonUsers.getUserGroupId());
			} else {
				allUsers = getUserGroupDao().getUsersInGroup(userGroupId);
			}
		} else {
			allUsers.add(getUserDao().findUserById(userId));
		}

		// Taken once, so every user and day in this call caps open records against the same
		// current time.
		Date paydayDate = new Date(System.currentTimeMillis());
		for (User currentUser : allUsers) {
			List<DataRecord> check_records = new ArrayList<DataRecord>();
			for (DataRecord r : workingIntervals) {
				// Picks this user's records from the shared list by comparing each record's
				// customer id value with the user's id.
				if (r.getCustomerId().longValue() == currentUser.getUserId()) {
					check_records.add(r);
				}
			}
			// A null start on either record sorts as DateUtils.EPOCH.
			Collections.sort(check_records, new Comparator<DataRecord>() {

				private int compareByStart(DataRecord obj1, DataRecord obj2) {
					Date startTime = obj1.getStartTime() != null ? obj1.getStartTime() : DateUtils.EPOCH;
					Date otherStartTime = obj2.getStartTime() != null ? obj2.getStartTime() : DateUtils.EPOCH;
					return startTime.compareTo(otherStartTime);
				}

				@Override
				public int compare(DataRecord obj1, DataRecord obj2) {
					return compareByStart(obj1, obj2);
				}
			});

			// loop on days
			Calendar currentStart = Calendar.getInstance();
			// Days are stepped with Calendar in the default time zone, so a day is a calendar day
			// and can be 23 or 25 hours long across a daylight-saving change.
			currentStart.setTime(startDate);

			// The last day may run past endDate, since every pass that starts before endDate spans
			// a full day.
			while (currentStart.getTimeInMillis() < endDate.getTime()) {
				Calendar currentEnd = Calendar.getInstance();
				currentEnd.setTime(currentStart.getTime());
				currentEnd.add(Calendar.DATE, 1);

				List<DataRecord> dailyRecords = new ArrayList<DataRecord>();
				for (DataRecord record : check_records) {
					// Only records with a start time on or after the day start and before the next
					// day start are kept, whether still open or ending after the day. A record that
					// crosses the day boundary counts in the day it starts.
					if (record.getStartTime() != null) {
						if (record.getStartTime().getTime() >= currentStart.getTimeInMillis()
								&& record.getStartTime().getTime() < currentEnd.getTimeInMillis()) {
							dailyRecords.add(record);
						}
					} else {
						AppLogger.logInfo(TAG, "null value!");
					}
				}

				// dailyRecords already meets this same range test, so both lists receive every
				// daily record. dailyAllRecords is the copy that the repair steps below re-sort,
				// which leaves dailyStartRecords in start order for the totals.
				List<DataRecord> dailyStartRecords = new ArrayList<DataRecord>();
				List<DataRecord> dailyAllRecords = new ArrayList<DataRecord>();
				for (DataRecord record : dailyRecords) {
					if (record.getStartTime().getTime() >= currentStart.getTimeInMillis()
							&& record.getStartTime().getTime() < currentEnd.getTimeInMillis()) {
						dailyStartRecords.add(record);
						dailyAllRecords.add(record);
					}
				}

				// Repairs run per record in start order. A record fixed earlier is seen with its
				// new times by the lookups for later records, because both lists share the same
				// record objects.
				for (DataRecord record : dailyStartRecords) {
					// A missing start is only filled when the record has an end and the method is
					// UseShiftEnd. Otherwise the record is left as it is, and the totals below
					// skip it.
					if (record.getStartTime() == null || record.getStartTime() == DateUtils.EPOCH) {
						// no start time
						if (record.getEndTime() == null || record.getEndTime() == DateUtils.EPOCH
								|| missingWorkedEndTimeCalculationMethod != MissingWorkedEndTimeCalculationMehtod.UseShiftEnd) {
							continue;
						}

						// Collections.sort is stable, so after the second sort the list is ordered
						// by end log id, with ties kept in end-time order. Both comparators need a
						// non-null end time on every daily record.
						Collections.sort(dailyAllRecords, new Comparator<DataRecord>() {

							private int compareByEnd(DataRecord obj1, DataRecord obj2) {
								return obj1.getEndTime().compareTo(obj2.getEndTime());
							}

							@Override
							public int compare(DataRecord obj1, DataRecord obj2) {
								return compareByEnd(obj1, obj2);
							}
						});

						Collections.sort(dailyAllRecords, new Comparator<DataRecord>() {

							private int compareByEndLogId(DataRecord obj1, DataRecord obj2) {
								return (int) (obj1.getEndLogId() - obj2.getEndLogId());
							}

							@Override
							public int compare(DataRecord obj1, DataRecord obj2) {
								return compareByEndLogId(obj1, obj2);
							}
						});

						// previousTask is the first record of the same task that has a real end in
						// that order. Each record needs a non-null task id, because equals is
						// called on it.
						DataRecord previousTask = null;
						for (DataRecord tempRec : dailyAllRecords) {
							if (tempRec.getTaskId().equals(record.getTaskId()) && tempRec.getEndTime() != null
									&& tempRec.getEndTime().getTime() != DateUtils.EPOCH.getTime()) {
								previousTask = tempRec;
								break;
							}
						}

						// Re-sorted by start, so nextTask is the earliest-starting record of the
						// same task that has a real start.
						Collections.sort(dailyAllRecords, new Comparator<DataRecord>() {

							private int compareByStart(DataRecord obj1, DataRecord obj2) {
								return obj1.getStartTime().compareTo(obj2.getStartTime());
							}

							@Override
							public int compare(DataRecord obj1, DataRecord obj2) {
								return compareByStart(obj1, obj2);
							}
						});

						DataRecord nextTask = null;
						for (DataRecord tempRec : dailyAllRecords) {
							if (tempRec.getTaskId().equals(record.getTaskId()) && tempRec.getStartTime() != null
									&& tempRec.getStartTime().getTime() != DateUtils.EPOCH.getTime()) {
								nextTask = tempRec;
								break;
							}
						}

						// The start is filled only when this record is the first of its task in
						// end log id order, matched by end time and end log id, and no same-task
						// record starts at or before this one's end.
						if (previousTask == null
								|| (previousTask.getEndTime().getTime() == record.getEndTime().getTime() && previousTask
										.getEndLogId().equals(record.getEndLogId()))) {
							if (nextTask == null || nextTask.getStartTime().getTime() > record.getEndTime().getTime()) {
								// derive the start time from the end time and the shift start
								Date startDate2 = record.getShiftStart();
								// Example: a shift start of 08:00 gives 28800 seconds since
								// midnight, so an end at 17:00 yields a start of 01:00 the next
								// day.
								record.setStartTime(DateUtils
										.addSeconds(record.getEndTime(), DateUtils.secondsSinceMidnight(startDate2)));
							}
						}
					}

					// no end time (record started but has not ended)
					if ((record.getEndTime() == null || record.getEndTime() == DateUtils.EPOCH)
							&& (record.getStartTime() != null && record.getStartTime() != DateUtils.EPOCH)) {
						// The list is sorted by end time, latest first, with null ends read as
						// EPOCH. So previousTask below is the latest-ending same-task record that
						// has a real end.
						Collections.sort(dailyAllRecords, new Comparator<DataRecord>() {

							private int compareByEndDescending(DataRecord obj1, DataRecord obj2) {
								Date endTime = obj1.getEndTime() != null ? obj1.getEndTime() : DateUtils.EPOCH;
								Date otherEndTime = obj2.getEndTime() != null ? obj2.getEndTime() : DateUtils.EPOCH;
								return otherEndTime.compareTo(endTime);
							}

							@Override
							public int compare(DataRecord obj1, DataRecord obj2) {
								return compareByEndDescending(obj1, obj2);
							}
						});

						DataRecord previousTask = null;
						for (DataRecord tempRec : dailyAllRecords) {
							if (tempRec.getTaskId().equals(record.getTaskId()) && tempRec.getEndTime() != null
									&& tempRec.getEndTime().getTime() != DateUtils.EPOCH.getTime()) {
								previousTask = tempRec;
								break;
							}
						}

						// This again relies on the stable sort. The final order is by start log
						// id, highest first, with ties kept in start-time order, latest first. So
						// nextTask is the same-task record with the highest start log id.
						Collections.sort(dailyAllRecords, new Comparator<DataRecord>() {

							private int compareByStartDescending(DataRecord obj1, DataRecord obj2) {
								return obj2.getStartTime().compareTo(obj1.getStartTime());
							}

							@Override
							public int compare(DataRecord obj1, DataRecord obj2) {
								return compareByStartDescending(obj1, obj2);
							}
						});

						Collections.sort(dailyAllRecords, new Comparator<DataRecord>() {

							private int compareByStartLogId(DataRecord obj1, DataRecord obj2) {
								return (int) (obj2.getStartLogId() - obj1.getStartLogId());
							}

							@Override
							public int compare(DataRecord obj1, DataRecord obj2) {
								return compareByStartLogId(obj1, obj2);
							}
						});

						DataRecord nextTask = null;
						for (DataRecord tempRec : dailyAllRecords) {
							if (tempRec.getTaskId().equals(record.getTaskId()) && tempRec.getStartTime() != null
									&& tempRec.getStartTime().getTime() != DateUtils.EPOCH.getTime()) {
								nextTask = tempRec;
								break;
							}
						}

						// The end is filled only when this record is that newest start for its
						// task, matched by start time and start log id, and when the latest-ending
						// same-task record, if any, ended before this one started.
						if (nextTask == null
								|| (nextTask.getStartTime().getTime() == record.getStartTime().getTime() && nextTask
										.getStartLogId().equals(record.getStartLogId()))) {
							if (previousTask == null || previousTask.getEndTime().getTime() < record.getStartTime().getTime()) {
								// within the same window the record ends at the shift end, but not
								// later than the current time; otherwise it ends at the shift end
								// only when that calculation method is configured
								Date sameDayEnd;
								// Example: a shift start of 08:00 with a duration of 28800 seconds
								// gives 16:00. If the check runs at 14:00 inside that window, the
								// end becomes 14:00. The continue below leaves the end unset, so
								// that record adds nothing to the totals.
								if (EventLogQueries.isSameWindow(DateUtils.secondsSinceMidnight(record.getShiftStart()),
										record.getShiftDurationSeconds().longValue(), record.getStartTime(), paydayDate)) {
									sameDayEnd = DateUtils.addSeconds(record.getShiftStart(), record
											.getShiftDurationSeconds().longValue());
									if (sameDayEnd.getTime() > paydayDate.getTime()) {
										sameDayEnd = paydayDate;
									}
								} else {
									if (missingWorkedEndTimeCalculationMethod == MissingWorkedEndTimeCalculationMehtod.UseShiftEnd) {
										sameDayEnd = DateUtils.addSeconds(record.getShiftStart(), record
												.getShiftDurationSeconds().longValue());
									} else {
										continue;
									}
								}
								record.setEndTime(sameDayEnd);
							}
						}
					}
				}

				UserWorkingDetailsView workingDetail = new UserWorkingDetailsView();
				// Only records with both a real start and a real end count, whether the query set
				// those times or the repairs above did.
				for (DataRecord dailyStartRecord : dailyStartRecords) {
					if (dailyStartRecord.getStartTime() == null
							|| dailyStartRecord.getStartTime().equals(DateUtils.EPOCH)) {
						continue;
					}

					if (dailyStartRecord.getEndTime() == null || dailyStartRecord.getEndTime().equals(DateUtils.EPOCH)) {
						continue;
					}

					Date actualStartTime = dailyStartRecord.getStartTime();
					Date shiftStartTime = dailyStartRecord.getShiftStart();
					Date endTime = dailyStartRecord.getEndTime();

					// Work before the shift start is not counted. Example: an actual start of
					// 07:40, a shift start of 08:00 and an end of 16:30 give 8.5 hours.
					Date startTime = actualStartTime;
					if (actualStartTime.getTime() < shiftStartTime.getTime()) {
						startTime = shiftStartTime;
					}

					dailyStartRecord.getStartTime().getTime();
					startDate.getTime();
					dailyStartRecord.getEndTime().getTime();
					endDate.getTime();

					long allWorkedTime = endTime.getTime() - startTime.getTime();
					if (allWorkedTime <= 0) {
						// ignore negative values
						continue;
					}
					// Worked hours are a running day total in decimal hours (milliseconds divided
					// by 3,600,000). The overtime steps below read this running total, not just
					// the current record.
					workingDetail.setWorkingHoursDecimal(workingDetail.getWorkingHoursDecimal() + (double) allWorkedTime
							/ 3600000);

					long shiftDurationForRecord;
					// Normal work seconds, when positive, set the time allowed before overtime;
					// otherwise the whole shift duration does.
					if (dailyStartRecord.getNormalWorkSeconds() <= 0) {
						shiftDurationForRecord = dailyStartRecord.getShiftDurationSeconds();
					} else {
						shiftDurationForRecord = dailyStartRecord.getNormalWorkSeconds();
					}

					long totalOverTime = 0;
					// With no work window start, overtime is the day total so far minus the
					// allowed time. Example: 9.5 hours worked against 28800 allowed seconds gives
					// 34200 - 28800 = 5400 seconds, which is 1.5 hours.
					if (dailyStartRecord.getWorkWindowStartSeconds().longValue() == 0) {
						double overTimeDecimal = workingDetail.getWorkingHoursDecimal() * 60.0 * 60.0
								- shiftDurationForRecord;
						totalOverTime = Math.round(overTimeDecimal);
					} else {
						// With a work window, overtime is only counted inside the window on this
						// day, at its end. Example: a window starting at 08:00 for 12 hours ends
						// at 20:00. Ten hours worked against eight allowed puts the overtime start
						// at 18:00, so an end at 19:00 gives 3600 seconds.
						double workedSoFar = workingDetail.getWorkingHoursDecimal() * 60.0 * 60.0;
						if (workedSoFar > shiftDurationForRecord) {
							Date nowForDay = DateUtils.addSecondsFromMidnight(currentStart.getTime(), dailyStartRecord
									.getWorkWindowStartSeconds().longValue());
							Date shiftEnd = DateUtils.addSeconds(nowForDay, dailyStartRecord
									.getWorkWindowDurationSeconds().longValue());
							if (endTime.getTime() > nowForDay.getTime()) {
								if (shiftEnd.getTime() < endTime.getTime()) {
									endTime = shiftEnd;
								}
								// The excess seconds are cut to a whole number before being
								// subtracted from the window end, and overtime never starts before
								// the window start.
								Date overtimeStart = DateUtils.addSeconds(shiftEnd,
										(long) (int) ((workedSoFar - shiftDurationForRecord) * -1.0));
								if (nowForDay.getTime() > overtimeStart.getTime()) {
									overtimeStart = nowForDay;
								}
								if (endTime.getTime() > overtimeStart.getTime()) {
									totalOverTime = (endTime.getTime() - overtimeStart.getTime()) / 1000;
								} else {
									totalOverTime = 0;
								}
							}
						}
					}

					// Negative overtime, as when the day total is under the allowed time, adds
					// nothing.
					if (totalOverTime <= 0) {
						totalOverTime = 0;
					}
					// Overtime is stored in decimal hours, as seconds divided by 3600.
					workingDetail.setWorkingHoursOverTimeDecimal(workingDetail.getWorkingHoursOverTimeDecimal()
							+ (double) totalOverTime / 3600);

				}
				// The view covers the day from currentStart up to, but not including, currentEnd.
				workingDetail.setStartDate(currentStart.getTime());
				workingDetail.setEndDate(currentEnd.getTime());
				UserUtils.fillView(workingDetail, currentUser);
				workingDetails.add(workingDetail);
				// currentEnd becomes the next day's start, so the days follow one another with no
				// gap or overlap.
				currentStart = currentEnd;
			}
		}
		return workingDetails;
	}

	/**
	 * Maps the current cursor row to an Event, so the cursor must already be on a row. SystemId is
	 * read as a number and stored as its decimal string, and Occurrence is narrowed to int.
	 */
	public Event mapEvent(Cursor c) {
		Event event = new Event();

		event.setEventId(getLong(c, EventColumns.EventId));
		event.setSystemId(String.valueOf(getLong(c, EventColumns.SystemId)));
		event.setDescription(getString(c, EventColumns.Description));
		event.setStartTime(getDate(c, EventColumns.Start));
		event.setEndTime(getDate(c, EventColumns.End));
		event.setOccurrence((int) getLong(c, EventColumns.Occurrence));
		event.setEditable(getBoolean(c, EventColumns.Editable));
		event.setCreatedDate(getDate(c, EventColumns.CreatedDate));
		event.setModifiedDate(getDate(c, EventColumns.ModifiedDate));
		event.setLongField1(getLong(c, EventColumns.LongField1));
		event.setLongField2(getLong(c, EventColumns.LongField2));
		event.setLongField3(getLong(c, EventColumns.LongField3));
		event.setLongField4(getLong(c, EventColumns.LongField4));
		event.setLongField5(getLong(c, EventColumns.LongField5));
		event.setStringField1(getString(c, EventColumns.StringField1));
		event.setStringField2(getString(c, EventColumns.StringField2));
		event.setStringField3(getString(c, EventColumns.StringField3));
		event.setStringField4(getString(c, EventColumns.StringField4));
		event.setStringField5(getString(c, EventColumns.StringField5));

		return event;
	}

	/**
	 * Returns events ordered by id, lowest first. When both arguments are non-negative, the SQLite
	 * LIMIT offset, count form is used, so pageNumber is a row offset, not a page index: 20 and 10
	 * return rows 21 to 30. If either argument is negative, all rows are returned.
	 */
	public List<Event> getEvents(int pageNumber, int pageSize) {
		SQLiteDatabase db = getDatabase().getReadableDatabase();

		List<Event> result = new ArrayList<Event>();

		String orderBy = EventColumns.EventId.name() + " ASC";
		String limit = null;
		if (pageNumber >= 0 && pageSize >= 0) {
			// add paging; the US locale keeps the numbers in ASCII digits
			limit = String.format(Locale.US, "%d, %d", pageNumber, pageSize);
		}

		// Passing null for the columns reads every column of the Event table.
		Cursor c = db.query("Event", null, null, null, null, null, orderBy, limit);

		while (c.moveToNext()) {
			Event r = mapEvent(c);
			result.add(r);
		}

		return result;
	}

	/**
	 * Adds one EventToDevice row per device id, each with its own insert. The loop does not skip
	 * repeated ids, and an empty list inserts nothing.
	 */
	public void insertEventDevices(long eventId, List<Long> deviceIds) {
		SQLiteDatabase db = getDatabase().getWritableDatabase();

		for (long deviceId : deviceIds) {

			ContentValues cv = new ContentValues();

			cv.put(EventToDeviceColumns.EventId.name(), eventId);
			cv.put(EventToDeviceColumns.DeviceId.name(), deviceId);

			db.insert("EventToDevice", null, cv);
		}
	}

	/**
	 * Returns every event row in the order SQLite yields them, since there is no ORDER BY.
	 */
	public List<Event> getAllEvents() {
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		List<Event> result = new ArrayList<Event>();

		Cursor c = db.query("Event", null, null, null, null, null, null);

		while (c.moveToNext()) {
			Event r = mapEvent(c);
			result.add(r);
		}

		return result;
	}

	/**
	 * Deletes the event row with this id. This method issues no delete on EventToDevice.
	 */
	@Override
	public boolean delete(long id) {
		SQLiteDatabase db = getDatabase().getWritableDatabase();

		int rowsAffected = db.delete("Event", EventColumns.EventId.name() + " = ? ",
				new String[] { String.valueOf(id) });
		AppLogger.logInfo(TAG, "Deleted Rows: " + rowsAffected);

		return rowsAffected >= 0;
	}

	/**
	 * Returns the event with this id, or null when no row matches. The finally block closes the
	 * cursor in both cases.
	 */
	public Event getEvent(long id) {
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		Cursor c = db.query("Event", null, EventColumns.EventId.name() + " = ?",
				new String[] { String.valueOf(id) }, null, null, null);

		try {
			if (c.moveToFirst()) {
				Event event = mapEvent(c);
				return event;
			}
			return null;
		} finally {
			c.close();
		}
	}

	/**
	 * Loads the events linked to a device. Distinct event ids are collected in first-seen order,
	 * then each is fetched with its own getEvent query. The id is narrowed to int before that
	 * call, and a link whose event row is missing adds a null entry.
	 */
	public List<Event> getEventsByDevice(long deviceId) {

		SQLiteDatabase db = getDatabase().getReadableDatabase();
		List<Event> list = new ArrayList<Event>();
		List<Long> eventIds = new ArrayList<Long>();

		Cursor c = db.query("EventToDevice", null, EventToDeviceColumns.DeviceId
				.name()
				+ " =?", new String[] { String.valueOf(deviceId) }, null, null, null);

		while (c.moveToNext()) {
			Long eventId = getLong(c, EventColumns.EventId);
			if (!eventIds.contains(eventId)) {
				eventIds.add(eventId);
			}
		}

		for (long eventId : eventIds) {
			list.add(getEvent((int) eventId));
		}

		return list;
	}

	/**
	 * Slices a list, with pageNumber as a start index and pageSize as a count. Example: with size
	 * 12, pageNumber 10 and pageSize 5, items 10 and 11 are returned. A start equal to the size
	 * gives an empty view, and a larger start gives a new empty list. Otherwise the result is a
	 * subList view backed by the input list.
	 */
	private <T> List<T> page(List<T> array, int pageNumber, int pageSize) {
		if (pageNumber > array.size()) {
			return new ArrayList<T>();
		} else {
			int max = pageNumber + pageSize;
			if (max > array.size()) {
				return array.subList(pageNumber, array.size());
			} else {
				return array.subList(pageNumber, max);
			}
		}
	}

	/**
	 * Returns one total per month, starting from the date that DateUtils.previousDayOfMonth gives
	 * for the configured start day and startDate, and going until endDate. The last month may run
	 * past endDate. The daily views of every selected user are summed into the same monthly total,
	 * not split per user.
	 */
	public List<UserWorkingDetailsView> getMonthlyWorkingDetails(long customerId, long locationId, long userId,
			long userGroupId, Date startDate, Date endDate, int pageNumber, int pageSize) {
		List<UserWorkingDetailsView> result = new ArrayList<UserWorkingDetailsView>();

		Date lastMonthlyStartDate = DateUtils.previousDayOfMonth(getSettingsDao().getStartDayOfMonth(customerId,
				locationId), startDate);
		// Daily details start from the aligned date, so the first month gets its days from its own
		// start.
		List<UserWorkingDetailsView> workingDetail = calculateWorkingDetails(customerId, locationId, userId,
				userGroupId, lastMonthlyStartDate, endDate);

		// loop months
		Date currentStartDate = lastMonthlyStartDate;

		while (currentStartDate.getTime() < endDate.getTime()) {
			Date currentEndDate = DateUtils.addMonths(currentStartDate, 1);
			UserWorkingDetailsView monthlyTotal = new UserWorkingDetailsView();
			monthlyTotal.setStartDate(currentStartDate);
			monthlyTotal.setEndDate(currentEndDate);

			// real monthly calculation
			for (UserWorkingDetailsView currentDetail : workingDetail) {
				// A day belongs to the month its start falls in. The month start is included and
				// the month end is not.
				if (currentDetail.getStartDate().getTime() >= currentStartDate.getTime()
						&& currentDetail.getStartDate().getTime() < currentEndDate.getTime()) {
					monthlyTotal.setWorkingHoursDecimal(monthlyTotal.getWorkingHoursDecimal()
							+ currentDetail.getWorkingHoursDecimal());
					monthlyTotal.setWorkingHoursOverTimeDecimal(monthlyTotal.getWorkingHoursOverTimeDecimal()
							+ currentDetail.getWorkingHoursOverTimeDecimal());
					UserUtils.fillView(monthlyTotal, currentDetail);
				}
			}
			result.add(monthlyTotal);

			currentStartDate = currentEndDate;
		}

		// Paging is skipped only when both values are -1. Any other pair goes to page, which reads
		// pageNumber as an item offset.
		if (pageNumber == -1 && pageSize == -1) {
			// no paging
		} else {
			// apply paging to collection
			result = page(result, pageNumber, pageSize);
		}

		return result;
	}

	/**
	 * Works like getMonthlyWorkingDetails, but gives one row per user per month. Users come in the
	 * order their ids were read, and months are in date order within each user. A negative
	 * userGroupId means the AllCommonUsers group.
	 */
	public List<UserWorkingDetailsView> getMonthlyUserWorkingDetails(long customerId, long userGroupId,
			long locationId, Date startDate, Date endDate, int pageNumber, int pageSize) {
		List<UserWorkingDetailsView> result = new ArrayList<UserWorkingDetailsView>();

		Date lastMonthlyStartDate = DateUtils.previousDayOfMonth(getSettingsDao().getStartDayOfMonth(customerId,
				locationId), startDate);

		List<Long> usersToCalculate;
		if (userGroupId < 0) {
			usersToCalculate = getAllCommonUserIds();
		} else {
			usersToCalculate = getUserIds(userGroupId);
		}
		List<UserWorkingDetailsView> workingDetail = new ArrayList<UserWorkingDetailsView>();

		// Daily details are computed one user at a time, so the attendance query runs once per
		// user.
		for (Long currentUser : usersToCalculate) {
			workingDetail.addAll(calculateWorkingDetails(customerId, locationId, currentUser, userGroupId,
					lastMonthlyStartDate, endDate));
		}

		for (long currentUser : usersToCalculate) {
			// loop months
			Date currentStartDate = lastMonthlyStartDate;

			while (currentStartDate.getTime() < endDate.getTime()) {
				Date currentEndDate = DateUtils.addMonths(currentStartDate, 1);
				UserWorkingDetailsView monthlyTotal = new UserWorkingDetailsView();
				monthlyTotal.setStartDate(currentStartDate);
				monthlyTotal.setEndDate(currentEndDate);

				// real monthly calculation
				for (UserWorkingDetailsView currentDetail : workingDetail) {
					// Filtering by user id keeps each row's total to that user's own days.
					if (currentDetail.getUserId() == currentUser
							&& currentDetail.getStartDate().getTime() >= currentStartDate.getTime()
							&& currentDetail.getStartDate().getTime() < currentEndDate.getTime()) {
						monthlyTotal.setWorkingHoursDecimal(monthlyTotal.getWorkingHoursDecimal()
								+ currentDetail.getWorkingHoursDecimal());
						monthlyTotal.setWorkingHoursOverTimeDecimal(monthlyTotal.getWorkingHoursOverTimeDecimal()
								+ currentDetail.getWorkingHoursOverTimeDecimal());
						UserUtils.fillView(monthlyTotal, currentDetail);
					}
				}
				result.add(monthlyTotal);

				currentStartDate = currentEndDate;
			}
		}

		if (pageNumber == -1 && pageSize == -1) {
			// no paging
		} else {
			// apply paging to collection
			result = page(result, pageNumber, pageSize);
		}
		return result;
	}

	/**
	 * Returns one total per seven-day week, from the aligned week start until endDate. As in the
	 * monthly form, the daily views of all selected users share each weekly total.
	 */
	public List<UserWorkingDetailsView> getWeeklyWorkingDetails(long customerId, long locationId, long userId,
			long userGroupId, Date startDate, Date endDate, int pageNumber, int pageSize) {
		List<UserWorkingDetailsView> result = new ArrayList<UserWorkingDetailsView>();

		// The configured value is compared with Calendar.DAY_OF_WEEK, so it uses the same 1 to 7
		// numbering.
		int weeklyStartDate = getSettingsDao().getStartDayOfWeek(customerId, locationId);

		Calendar selectedDate = Calendar.getInstance();
		selectedDate.setTime(startDate);

		Date lastWeeklyStartDate;

		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Example: a week start of 2 (Monday)
		// with a Wednesday startDate (4) moves back 2 days. Equal values leave startDate as is; a
		// later week start (Wednesday with a Monday startDate) moves back into the week before.
		if (weeklyStartDate <= selectedDate.get(Calendar.DAY_OF_WEEK)) {
			lastWeeklyStartDate = DateUtils.addDays(startDate, weeklyStartDate - selectedDate.get(Calendar.DAY_OF_WEEK));
		} else {
			lastWeeklyStartDate = DateUtils.addDays(startDate, weeklyStartDate
					- selectedDate.get(Calendar.DAY_OF_WEEK) - 7);
		}

		List<UserWorkingDetailsView> workingDetail = calculateWorkingDetails(customerId, locationId, userId,
				userGroupId, lastWeeklyStartDate, endDate);

		// loop weeks
		Date currentStartDate = lastWeeklyStartDate;

		while (currentStartDate.getTime() < endDate.getTime()) {
			// Weeks are made by adding seven days, so each period starts on the configured
			// weekday.
			Date currentEndDate = DateUtils.addDays(currentStartDate, 7);
			UserWorkingDetailsView weeklyTotal = new UserWorkingDetailsView();
			weeklyTotal.setStartDate(currentStartDate);
			weeklyTotal.setEndDate(currentEndDate);

			// real weekly calculation
			for (UserWorkingDetailsView currentDetail : workingDetail) {
				if (currentDetail.getStartDate().getTime() >= currentStartDate.getTime()
						&& currentDetail.getStartDate().getTime() < currentEndDate.getTime()) {
					weeklyTotal.setWorkingHoursDecimal(weeklyTotal.getWorkingHoursDecimal()
							+ currentDetail.getWorkingHoursDecimal());
					weeklyTotal.setWorkingHoursOverTimeDecimal(weeklyTotal.getWorkingHoursOverTimeDecimal()
							+ currentDetail.getWorkingHoursOverTimeDecimal());
					UserUtils.fillView(weeklyTotal, currentDetail);
				}
			}
			result.add(weeklyTotal);

			currentStartDate = currentEndDate;
		}

		if (pageNumber == -1 && pageSize == -1) {
			// no paging
		} else {
			// apply paging to collection
			result = page(result, pageNumber, pageSize);
		}
		return result;
	}

	/**
	 * Per-user weekly totals. The week alignment is the same as in getWeeklyWorkingDetails, and
	 * the result has one row per user per week, grouped by user.
	 */
	public List<UserWorkingDetailsView> getWeeklyUserWorkingDetails(long customerId, long userGroupId,
			long locationId, Date startDate, Date endDate, int pageNumber, int pageSize) {
		List<UserWorkingDetailsView> result = new ArrayList<UserWorkingDetailsView>();

		int weeklyStartDate = getSettingsDao().getStartDayOfWeek(customerId, locationId);

		Calendar selectedDate = Calendar.getInstance();
		selectedDate.setTime(startDate);

		Date lastWeeklyStartDate;

		if (weeklyStartDate <= selectedDate.get(Calendar.DAY_OF_WEEK)) {
			lastWeeklyStartDate = DateUtils.addDays(startDate, weeklyStartDate - selectedDate.get(Calendar.DAY_OF_WEEK));
		} else {
			lastWeeklyStartDate = DateUtils.addDays(startDate, weeklyStartDate
					- selectedDate.get(Calendar.DAY_OF_WEEK) - 7);
		}

		List<Long> usersToCalculate;
		if (userGroupId < 0) {
			usersToCalculate = getAllCommonUserIds();
		} else {
			usersToCalculate = getUserIds(userGroupId);
		}
		List<UserWorkingDetailsView> workingDetail = new ArrayList<UserWorkingDetailsView>();

		for (Long currentUser : usersToCalculate) {
			workingDetail.addAll(calculateWorkingDetails(customerId, locationId, currentUser, userGroupId,
					lastWeeklyStartDate, endDate));
		}

		for (long currentUser : usersToCalculate) {
			// loop weeks
			Date currentStartDate = lastWeeklyStartDate;

			while (currentStartDate.getTime() < endDate.getTime()) {
				Date currentEndDate = DateUtils.addDays(currentStartDate, 7);
				UserWorkingDetailsView weeklyTotal = new UserWorkingDetailsView();
				weeklyTotal.setStartDate(currentStartDate);
				weeklyTotal.setEndDate(currentEndDate);

				// real weekly calculation
				for (UserWorkingDetailsView currentDetail : workingDetail) {
					if (currentDetail.getUserId() == currentUser
							&& currentDetail.getStartDate().getTime() >= currentStartDate.getTime()
							&& currentDetail.getStartDate().getTime() < currentEndDate.getTime()) {
						weeklyTotal.setWorkingHoursDecimal(weeklyTotal.getWorkingHoursDecimal()
								+ currentDetail.getWorkingHoursDecimal());
						weeklyTotal.setWorkingHoursOverTimeDecimal(weeklyTotal.getWorkingHoursOverTimeDecimal()
								+ currentDetail.getWorkingHoursOverTimeDecimal());
						UserUtils.fillView(weeklyTotal, currentDetail);
					}
				}
				result.add(weeklyTotal);

				currentStartDate = currentEndDate;
			}
		}

		if (pageNumber == -1 && pageSize == -1) {
			// no paging
		} else {
			// apply paging to collection
			result = page(result, pageNumber, pageSize);
		}
		return result;
	}

	/**
	 * Returns the ids of the users in the AllCommonUsers group. That group must exist, because its
	 * id is read without a null check.
	 */
	private List<Long> getAllCommonUserIds() {
		UserGroup allCommonUsers = getUserGroupDao().getUserGroupByRole(UserGroupRole.AllCommonUsers);
		return getUserIds(allCommonUsers.getUserGroupId());
	}

	/**
	 * Reads the UserToUserGroup rows for the group and returns distinct user ids in first-seen
	 * order. The contains check is a linear scan of the list.
	 */
	private List<Long> getUserIds(long userGroupId) {
		List<Long> result = new ArrayList<Long>();

		SQLiteDatabase db = getDatabase().getReadableDatabase();
		Cursor u2ugc = db.query("UserToUserGroup", null, IdColumn.UserGroupId.name() + " =? ",
				new String[] { String.valueOf(userGroupId) }, null, null, null);

		while (u2ugc.moveToNext()) {
			Long id = getLong(u2ugc, IdColumn.UserId);
			if (!result.contains(id)) {
				result.add(id);
			}
		}
		return result;
	}

	/**
	 * Gets working details for a whole group. It passes -1 as userId, so calculateWorkingDetails
	 * picks the group's users, or all common users when the group id is negative.
	 */
	private List<UserWorkingDetailsView> getWorkingDetails(long customerId, long userGroupId, long locationId,
			Date startDate, Date endDate) {
		List<UserWorkingDetailsView> list = new ArrayList<UserWorkingDetailsView>();
		List<UserWorkingDetailsView> temp = calculateWorkingDetails(customerId, locationId, -1, userGroupId, startDate,
				endDate);
		if (temp != null) {
			list.addAll(temp);
		}

		return list;
	}

	/**
	 * Returns group-wide daily details, paged like the other working-detail methods.
	 */
	public List<UserWorkingDetailsView> getUserWorkingDetailsPage(long customerId, long userGroupId, long locationId,
			Date startDate, Date endDate, int pageNumber, int pageSize) {
		List<UserWorkingDetailsView> result;
		List<UserWorkingDetailsView> temp;
		result = getWorkingDetails(customerId, userGroupId, locationId, startDate, endDate);

		if (pageNumber == -1 && pageSize == -1) {
			// no paging
			temp = result;
		} else {
			// apply paging to collection
			temp = page(result, pageNumber, pageSize);
		}

		return temp;
	}

	/**
	 * Returns daily details for the given user or group, without week or month totals, paged by
	 * item offset.
	 */
	public List<UserWorkingDetailsView> getWorkingDetailsPage(long customerId, long locationId, long userId,
			long userGroupId, Date startDate, Date endDate, int pageNumber, int pageSize) {
		List<UserWorkingDetailsView> result;
		List<UserWorkingDetailsView> temp;
		result = calculateWorkingDetails(customerId, locationId, userId, userGroupId, startDate, endDate);

		if (pageNumber == -1 && pageSize == -1) {
			// no paging
			temp = result;
		} else {
			// apply paging to collection
			temp = page(result, pageNumber, pageSize);
		}

		return temp;
	}

}
