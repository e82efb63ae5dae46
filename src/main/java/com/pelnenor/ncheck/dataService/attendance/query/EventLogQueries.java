/*
 * Reads attendance and active-user data from SQLite and turns each result row into a DataRecord or
 * ActiveUserView, alongside a few helpers that place dates into daily time windows. Each query
 * method fills a SQL template with String.format, inlining ids, optional filter fragments and date
 * bounds. It runs the text with rawQuery and no bind arguments, copies every row into
 * ContentValues and maps the columns onto the target object. Dates pass both ways through the
 * shared dateFormat: it writes the bounds into DATETIME() calls and parses the text columns that
 * come back. Every cursor is closed in a finally block.
 */
package com.pelnenor.ncheck.dataService.attendance.query;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenor.ncheck.dataService.bo.common.UserStatus;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck.dataService.storage.database.model.record.DataRecord;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static members only: the date methods stand alone, while the nested Queries class does all
 * database work and depends on dateFormat below.
 */
public class EventLogQueries {

    /**
     * One formatter serves every method in the class. Its pattern is the text layout SQLite's
     * DATETIME() produces, so the bounds it writes compare as text against values stored in that
     * layout, and stored timestamps parse back. Locale.US keeps the digits ASCII whatever the
     * device locale is.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    // Start of the day window (start offset and span in seconds) that the given date falls into.
    public static Date clampDate(long startTimeWindowOfADay, long spanTimeWindowOfADay, Date date) {
        // Candidate window start one day earlier: the start offset applied to the date's own day,
        // then moved back by one day. With a start of 21600 seconds and a date at 03:00, this is
        // 06:00 on the previous day.
        Date firstDate = DateUtils.addDays(DateUtils.addSecondsFromMidnight(date, startTimeWindowOfADay), -1);
        // End of that earlier window. With a span of 86400 it is 06:00 on the date's own day; with
        // a span of 28800 it is 14:00 on the previous day.
        Date nexFirstDate = DateUtils.addSeconds(firstDate, spanTimeWindowOfADay);

        // Only a date strictly after the earlier window's end moves to its own day's window; a
        // date exactly on the end stays in the earlier one. With start 21600 and span 86400, 03:00
        // is not after 06:00 that day, so the previous day's 06:00 is returned, while 07:00
        // returns 06:00 the same day. With a span of 28800, 03:00 is after 14:00 the day before,
        // so it maps forward to the same day's 06:00 even though that is later than the date.
        if (date.getTime() > nexFirstDate.getTime()) {
            return DateUtils.addSecondsFromMidnight(date, startTimeWindowOfADay);
        } else {
            return firstDate;
        }
    }

    /**
     * Two dates share a window when their clamped starts fall on the same day as judged by
     * DateUtils.isSameDay. With start 21600 and span 86400, 05:00 and 07:00 on one day clamp to
     * 06:00 of two different days and are not in the same window, while 07:00 and 04:00 the next
     * morning both clamp to the first day's 06:00 and are.
     */
    public static boolean isSameWindow(long startTimeWindowOfADay, long spanTimeWindowOfADay, Date date1, Date date2) {
        return DateUtils.isSameDay(clampDate(startTimeWindowOfADay, spanTimeWindowOfADay, date1),
                clampDate(startTimeWindowOfADay, spanTimeWindowOfADay, date2));
    }

    /**
     * Rolling check rather than a calendar-day check: any date later than today returns true at
     * once, and an earlier date counts only when today is less than 24 hours after it. Equal
     * instants return false because neither before() test holds. Example: date 10:00 with today
     * 09:00 the next day gives true; today 10:00 the next day gives false, since the bound is
     * exclusive.
     */
    public static boolean isSameDay(Date date, Date today) {
        if (today.before(date)) {
            return true;
        } else if (date.before(today)
                && today.before(DateUtils.addDays(date, 1))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds seconds to the given instant without truncating it first, so the result is the last
     * second of a day only when the input is that day's midnight. For example, 00:00:00 becomes
     * 23:59:59, while 08:30:00 becomes 08:29:59 the next day.
     */
    public static Date endOfDay(Date lastImportDate) {
        // A fresh Calendar in the default time zone on every call, so the method keeps no state
        // between calls.
        Calendar c = Calendar.getInstance();
        c.setTime(lastImportDate);
        // 24 * 60 * 60 - 1 is 86399, one second short of a full day.
        c.add(Calendar.SECOND, 24 * 60 * 60 - 1);
        return c.getTime();
    }

    /**
     * Query builders grouped by result type: the two attendance methods return DataRecord lists of
     * paired events, countUsersWithEvent returns a row count, and the two active-user methods
     * return ActiveUserView lists. Every one of them inlines its arguments into the SQL text
     * instead of passing selection arguments.
     */
    public static class Queries {
        private static final String tag = "e$a";

        /**
         * Returns one DataRecord per attendance pair, built from a UNION ALL of two halves. The
         * first half starts from non-deleted EventLog rows whose EventId equals task, whose
         * TaskStart lies between hint and since and whose CustomerId equals status. It left-joins
         * the EventId 2 row whose PreviousIndex points back to that row. The second half adds
         * EventId 2 rows in the same range whose PreviousIndex is -1. Both halves keep only users
         * present in USER, optionally narrowed to one group.
         */
        public static List<DataRecord> getAttendanceRecords(SQLiteDatabase db, long task,
                                                            long device, long log, long user, long status,
                                                            long taskId, Date hint, Date since,
                                                            int limit, int offset) {
            // Each optional SQL fragment stays empty, and so drops out of the template, unless its
            // filter argument differs from -1. The user filter has three forms because it is
            // placed into subqueries with different table aliases.
            String userData = "";
            String userData1 = "";
            String userData2 = "";
            String userData3 = "";
            String subQ = "";
            List<DataRecord> list = new ArrayList<>();
            // Without paging the union is still sorted by UserId. The ORDER BY comes after the
            // last SELECT, so SQLite applies it to the whole compound result, where UserId names
            // the result column.
            String orderBy = " ORDER BY UserId ";
            if ((limit != -1) && (offset != -1)) {
                // Paging needs both values set; a single -1 falls back to sorting only. Example:
                // limit 20 and offset 40 yield " ORDER BY UserId LIMIT 20 OFFSET 40".
                orderBy = String.format(" ORDER BY UserId LIMIT %d OFFSET %d", limit ,offset);
            }
            // log is compared with UserId in three places: the first half's start-event subquery
            // (eLogs alias), the second half's unpaired subquery (bare column) and both EventId 2
            // subqueries (b alias). Example: log 17 adds " AND eLogs.UserId=17" together with the
            // two other forms.
            if (log != -1L){
                userData = String.format(" AND eLogs.UserId=%d", log);
                userData1 = String.format(" AND UserId=%d", log);
                userData3 = String.format(" AND b.UserId=%d",log);
            }
            if (user != -1L){
                // user is compared with UserGroupId. The USER subqueries of both halves then keep
                // only users listed in UserToUserGroup for that group; with -1 every user row
                // joins.
                subQ = String.format(" WHERE UserId IN (SELECT UserId FROM UserToUserGroup WHERE UserGroupId=%d) ",user);
            }
            String logType = "";
            if (taskId != -1L)
            {
                // This fragment is inserted just before "eLogs.IsDeleted = 0" in the template, so
                // it must end with AND. userData2 restricts the unpaired EventId 2 rows of the
                // second half to the same task.
                logType = String.format(" eLogs.TaskId=%d AND ", taskId);
                userData2 = String.format(" AND b.TaskId=%d", taskId);
            }
            // Placeholders, by position in the format call below: 1 task, 2 user filter on first
            // events, 3 empty, 4 hint, 5 since, 6 status compared with CustomerId, 7 task filter
            // ending in AND, 8 ordering and paging, 9 user filter on unpaired rows, 10 empty, 11
            // task filter on unpaired rows, 12 group filter on USER, 13 user filter on EventId 2
            // rows. The joined EventId 2 rows of the first half are bounded only below by hint, so
            // a pair whose second event has a TaskStart after since still comes back whole.
            String text = "SELECT                  C.FirstName            AS FirstName, \n" +
                                "                C.LastName             AS LastName, \n"+
                                "                A.AttendantId          AS AttendantId, \n"+
                                "                A.CreatedDate          AS FirstEventCreatedDate, \n"+
                                "                A.EventLogId           AS FirstEventLogId, \n"+
                                "                A.EventId              AS FirstEventId, \n"+
                                "                A.UserId               AS UserId, \n"+
                                "                A.DeviceId             AS DeviceId, \n"+
                                "                A.Description          AS Description, \n"+
                                "                A.CustomerId           AS CustomerId, \n"+
                                "                A.TaskId               AS TaskId, \n"+
                                "                A.TimeStamp            AS CheckInTS, \n"+
                                "                B.CheckOutTS           AS CheckOutTS, \n"+
                                "                B.LastEventCreatedDate AS LastEventCreatedDate, \n"+
                                "                B.LastEventLogId       AS LastEventLogId, \n"+
                                "                B.LastEventId          AS LastEventId, \n"+
                                "                A.WorkTimeSeconds      AS WorkTimeSeconds, \n"+
                                "                A.TaskStart            AS TaskStart, \n"+
                                "                A.TaskSpanSeconds      AS TaskSpanSeconds, \n"+
                                "                A.OTSartSeconds        AS OTSartSeconds, \n"+
                                "                A.OTEndSeconds         AS OTEndSeconds \n"+
                            "FROM            ( \n"+
                                "                       SELECT eLogs.AttendantId, \n"+
                                "                              eLogs.CreatedDate, \n"+
                                "                              eLogs.EventLogId, \n"+
                                "                              eLogs.EventId, \n"+
                                "                              eLogs.UserId, \n"+
                                "                              eLogs.DeviceId, \n"+
                                "                              eLogs.Description, \n"+
                                "                              eLogs.CustomerId, \n"+
                                "                              eLogs.TaskId, \n"+
                                "                              eLogs.TimeStamp, \n"+
                                "                              eLogs.WorkTimeSeconds, \n"+
                                "                              eLogs.TaskStart, \n"+
                                "                              eLogs.TaskSpanSeconds, \n"+
                                "                              eLogs.OTSartSeconds, \n"+
                                "                              eLogs.OTEndSeconds \n"+
                                "                       FROM   EventLog AS eLogs \n"+
                                "                       WHERE  eLogs.EventId = %1$s %2$s %3$s \n"+
                                "                       AND    eLogs.TaskStart BETWEEN DATETIME('%4$s') AND    DATETIME('%5$s')\n"+
                                "                       AND    %7$s eLogs.IsDeleted = 0 \n"+
                                "                       AND    eLogs.CustomerId=%6$s ) AS A \n"+
                            "INNER JOIN \n"+
                                "                ( \n"+
                                "                       SELECT usr.FirstName, \n"+
                                "                              usr.LastName, \n"+
                                "                              usr.UserId \n"+
                                "                       FROM   USER AS usr %12$s ) AS C \n"+
                            "ON              A.UserId = C.UserId \n"+
                            "LEFT OUTER JOIN \n"+
                                "                ( \n"+
                                "                       SELECT b.CreatedDate AS LastEventCreatedDate, \n"+
                                "                              b.EventLogId  AS LastEventLogId, \n"+
                                "                              b.EventId     AS LastEventId, \n"+
                                "                              b.TimeStamp   AS CheckOutTS, \n"+
                                "                              b.IsDeleted, \n"+
                                "                              b.PreviousIndex, \n"+
                                "                              b.UserId \n"+
                                "                       FROM   EventLog AS b \n"+
                                "                       WHERE  b.EventId=2 \n"+
                                "                       AND    b.TaskStart>= DATETIME('%4$s') \n"+
                                "                       AND    b.IsDeleted = 0 %13$s ) AS B \n"+
                            "ON              A.EventLogId = B.PreviousIndex \n"+
                            "UNION ALL \n"+
                            "SELECT          C.FirstName             AS FirstName, \n"+
                                "                C.LastName              AS LastName, \n"+
                                "                B.AttendantId           AS AttendantId, \n"+
                                "                A.FirstEventCreatedDate AS FirstEventCreatedDate, \n"+
                                "                A.EventLogId            AS FirstEventLogId, \n"+
                                "                A.EventId               AS FirstEventId, \n"+
                                "                C.UserId                AS UserId, \n"+
                                "                B.DeviceId              AS DeviceId, \n"+
                                "                B.Description           AS Description, \n"+
                                "                B.CustomerId            AS CustomerId, \n"+
                                "                B.TaskId                AS TaskId, \n"+
                                "                A.TimeStamp             AS CheckInTS, \n"+
                                "                B.CheckOutTS            AS CheckOutTS, \n"+
                                "                B.LastEventCreatedDate  AS LastEventCreatedDate, \n"+
                                "                B.LastEventLogId        AS LastEventLogId, \n"+
                                "                B.LastEventId           AS LastEventId, \n"+
                                "                B.WorkTimeSeconds       AS WorkTimeSeconds, \n"+
                                "                B.TaskStart             AS TaskStart, \n"+
                                "                B.TaskSpanSeconds       AS TaskSpanSeconds , \n"+
                                "                B.OTSartSeconds         AS OTSartSeconds, \n"+
                                "                B.OTEndSeconds          AS OTEndSeconds \n"+
                            "FROM            ( \n"+
                                "                       SELECT b.AttendantId, \n"+
                                "                              b.UserId, \n"+
                                "                              b.DeviceId, \n"+
                                "                              b.Description, \n"+
                                "                              b.CustomerId, \n"+
                                "                              b.TaskId, \n"+
                                "                              b.CreatedDate AS LastEventCreatedDate, \n"+
                                "                              b.EventLogId  AS LastEventLogId, \n"+
                                "                              b.EventId     AS LastEventId, \n"+
                                "                              b.TimeStamp   AS CheckOutTS, \n"+
                                "                              b.IsDeleted, \n"+
                                "                              b.PreviousIndex, \n"+
                                "                              b.WorkTimeSeconds, \n"+
                                "                              b.TaskStart, \n"+
                                "                              b.TaskSpanSeconds, \n"+
                                "                              b.OTSartSeconds, \n"+
                                "                              b.OTEndSeconds \n"+
                                "                       FROM   EventLog AS b \n"+
                                "                       WHERE  b.EventId=2 \n"+
                                "                       AND    b.TaskStart BETWEEN DATETIME('%4$s') AND    DATETIME('%5$s') %9$s %10$s %11$s\n"+
                                "                       AND    b.PreviousIndex=-1 \n"+
                                "                       AND    b.IsDeleted = 0 %13$s) AS B \n"+
                            "INNER JOIN \n"+
                                "                ( \n"+
                                "                       SELECT usr.FirstName, \n"+
                                "                              usr.LastName, \n"+
                                "                              usr.UserId \n"+
                                "                       FROM   USER AS usr %12$s) AS C \n"+
                            "ON              B.UserId = C.UserId \n"+
                            "LEFT OUTER JOIN \n"+
                                "                ( \n"+
                                "                       SELECT eLogs.CreatedDate AS FirstEventCreatedDate, \n"+
                                "                              eLogs.EventLogId, \n"+
                                "                              eLogs.EventId, \n"+
                                "                              eLogs.TimeStamp \n"+
                                "                       FROM   EventLog AS eLogs \n"+
                                "                       WHERE  eLogs.EventId=-1 ) AS A \n"+
                            "ON              B.PreviousIndex = A.EventLogId %8$s";
            // Argument order must match the numbered placeholders in text, and the two empty
            // strings fill slots 3 and 10. hint and since go through dateFormat so that DATETIME()
            // receives text in its own layout. In the second half, the join on PreviousIndex can
            // only match an EventLog row whose EventLogId is -1, so first-event columns there may
            // be NULL.
            String formattedText = String.format(text, task, userData, "", dateFormat.format(hint), dateFormat.format(since), status, logType, orderBy, userData1, "", userData2, subQ, userData3);
            // The values are already inlined, so rawQuery gets an empty selection-argument array.
            Cursor cursor = db.rawQuery(formattedText, new String[]{});
            // The finally block closes the cursor even when a parse failure escapes as
            // AssertionError.
            try {
            // moveToNext is false at once for an empty result, so when no events match the method
            // returns an empty list, never null.
            while (cursor.moveToNext()) {
                try {
                    DataRecord record = new DataRecord();
                    ContentValues contentValues = new ContentValues();
                    // cursorRowToContentValues stores each column under its result name, as a byte
                    // array for BLOBs and as a string otherwise. getAsLong then converts those
                    // strings, and NULL columns from an unmatched LEFT JOIN come back as null.
                    DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

                    // AttendantId comes from the first event in the first half and from the
                    // EventId 2 row in the second half, so it is filled in both cases; the same
                    // holds for DeviceId, Description, CustomerId, TaskId and the task columns.
                    record.setOfflineId(contentValues.getAsLong("AttendantId"));

                    // CheckInTS is NULL when a second-half row found no first event; startTime
                    // then keeps DataRecord's default.
                    String strCheckInTS = contentValues.getAsString("CheckInTS");
                    if (strCheckInTS != null) {
                        record.setStartTime(dateFormat.parse(strCheckInTS));
                    }

                    // CheckOutTS is NULL when a first event has no following EventId 2 row, so
                    // such an open pair gets no endTime.
                    String strCheckOutTS = contentValues.getAsString("CheckOutTS");
                    if (strCheckOutTS != null) {
                        record.setEndTime(dateFormat.parse(strCheckOutTS));
                    }

                    // Columns go into differently named DataRecord fields: CustomerId into
                    // deviceType, Description into lat and DeviceId into sessionId, with more
                    // pairings below. Code that reads these records has to use the same pairing.
                    record.setDeviceType(contentValues.getAsLong("CustomerId"));
                    record.setLat(contentValues.getAsString("Description"));
                    record.setSessionId(contentValues.getAsLong("DeviceId"));

                    String strFirstEventCreatedDate = contentValues.getAsString("FirstEventCreatedDate");
                    // FirstEventCreatedDate is missing only for second-half rows without a first
                    // event; timeStamp then stays unset.
                    if (strFirstEventCreatedDate != null) {
                        record.setTimeStamp(dateFormat.parse(strFirstEventCreatedDate));
                    }

                    // Missing first-event ids become -1 rather than null; second-half rows that
                    // found no first event take this path.
                    Long firstEventId = contentValues.getAsLong("FirstEventId");
                    record.setDeviceId(firstEventId == null ? Long.valueOf(-1) : firstEventId);

                    // FirstEventLogId is stored in userId, with the same -1 default.
                    Long firstEventLogId = contentValues.getAsLong("FirstEventLogId");
                    record.setUserId(firstEventLogId == null ? Long.valueOf(-1) : firstEventLogId);

                    record.setLon(contentValues.getAsString("FirstName"));

                    // LastEventCreatedDate exists only when a following EventId 2 row joined;
                    // otherwise modifiedDate stays unset.
                    String strLastEventCreatedDate = contentValues.getAsString("LastEventCreatedDate");
                    if (strLastEventCreatedDate != null) {
                        record.setModifiedDate(dateFormat.parse(strLastEventCreatedDate));
                    }

                    // LastEventId and LastEventLogId go into entityType and taskId, each -1 for an
                    // open pair that has no EventId 2 row.
                    Long lastEventId = contentValues.getAsLong("LastEventId");
                    record.setEntityType(lastEventId == null ? -1L : lastEventId);

                    Long lastEventLogId = contentValues.getAsLong("LastEventLogId");
                    record.setTaskId(lastEventLogId == null ? -1L : lastEventLogId);

                    // LastName, TaskId, UserId and WorkTimeSeconds go into alt, status, customerId
                    // and occurrence, in that order.
                    record.setAlt(contentValues.getAsString("LastName"));
                    record.setStatus(contentValues.getAsLong("TaskId"));
                    record.setCustomerId(contentValues.getAsLong("UserId"));
                    record.setOccurrence(contentValues.getAsLong("WorkTimeSeconds"));

                    // createdDate is never left null: a missing TaskStart falls back to
                    // DateUtils.EPOCH.
                    String strTaskStart = contentValues.getAsString("TaskStart");
                    record.setCreatedDate(strTaskStart != null ? dateFormat.parse(strTaskStart) : DateUtils.EPOCH);

                    // TaskSpanSeconds, OTSartSeconds and OTEndSeconds go into workTimeSeconds,
                    // editable and capability.
                    record.setWorkTimeSeconds(contentValues.getAsLong("TaskSpanSeconds"));
                    record.setEditable(contentValues.getAsLong("OTSartSeconds"));
                    record.setCapability(contentValues.getAsLong("OTEndSeconds"));

                    list.add(record);
                } catch (ParseException e) {
                    throw new AssertionError("Issue in parsing the Date Time");
                }
            }
            } finally {
                cursor.close();
            }
            return list;
        }

        //getAttendanceRecordsByLogType
        public static List<DataRecord> getAttendanceRecordsByLogType(SQLiteDatabase db, long task, long device, long log, long user,
                                                              long status, long taskId, Date hint, Date since, long logType1, long logType2,
                                                              int limit, int offset) {
            // Variant of getAttendanceRecords with a different filter set and with the union
            // wrapped in an outer SELECT whose ORDER BY can use UserId and CheckInTS. First events
            // must also have nextIndex -1, and their EventId 2 partner is joined with no date,
            // user or task condition. The second half's EventId 2 rows look for a first event of
            // type task for the same customer, again only through PreviousIndex.
            List<DataRecord> list = new ArrayList<>();
            String userData = "";
            String userData1 = "";
            String subQ = "";

            // Unlike getAttendanceRecords, no paging means no ORDER BY at all, so rows come back
            // in whatever order SQLite produces.
            String orderBy = "";
            if ((limit != -1) && (offset != -1)) {
                if (log == -1L) {
                    // With all users, pages are ordered by UserId and then CheckInTS; with one
                    // user (log set) by CheckInTS alone. Example: limit 10, offset 0 and log -1
                    // give " ORDER BY UserId, CheckInTS LIMIT 10 OFFSET 0 ".
                    orderBy = String.format(" ORDER BY UserId, CheckInTS LIMIT %d OFFSET %d ", limit, offset);
                } else {
                    orderBy = String.format(" ORDER BY CheckInTS LIMIT %d OFFSET %d ", limit, offset);
                }
            }
            if (log != -1L){
                // userData follows the nextIndex test in the first half's eLogs subquery.
                // userData1 and taskCondition come before "EventId=2" in the second half, so each
                // ends with AND.
                userData = String.format(" AND eLogs.UserId=%d", log);
                userData1 = String.format(" UserId=%d AND",log);
            }
            String logType = "";
            String taskCondition = "";
            if (taskId != -1L)
            {
                // logType is used twice: in the first half before eLogs.IsDeleted, and in the
                // second half's first-event subquery before eLogs.EventId. Both places need its
                // trailing AND.
                logType = String.format("eLogs.TaskId=%d AND", taskId);
                taskCondition = String.format(" TaskId=%d AND",taskId);
            }
            if (user != -1L){
                // Same group filter as in getAttendanceRecords, written in lower case; SQLite
                // matches table and column names without regard to case.
                subQ = String.format(" WHERE userid IN \n" +
                    "( \n" +
                    "       SELECT userid \n" +
                    "       FROM   usertousergroup \n" +
                    "       WHERE  usergroupid=%d) ",user);
            }
            // Placeholders: 1 task, 2 user filter on first events, 3 empty, 4 hint, 5 since, 6
            // status compared with CustomerId, 7 task filter, 8 user filter on unpaired rows, 9
            // empty, 10 ordering and paging after the outer SELECT, 11 task filter on unpaired
            // rows, 12 group filter on USER. The first half's partner subquery B has no date bound
            // at all. In the second half, the join on PreviousIndex can match only an EventLog row
            // whose EventLogId is -1.
            String text = "SELECT FirstLogType, \n" +
                                "       LastEventLogType, \n" +
                                "       FirstName, \n" +
                                "       LastName, \n" +
                                "       AttendantId, \n" +
                                "       FirstEventCreatedDate, \n" +
                                "       FirstEventLogId, \n" +
                                "       FirstEventId, \n" +
                                "       UserId, \n" +
                                "       DeviceId, \n" +
                                "       Description, \n" +
                                "       CustomerId, \n" +
                                "       TaskId, \n" +
                                "       CheckInTS, \n" +
                                "       CheckOutTS, \n" +
                                "       LastEventCreatedDate, \n" +
                                "       LastEventLogId, \n" +
                                "       LastEventId, \n" +
                                "       WorkTimeSeconds, \n" +
                                "       TaskStart, \n" +
                                "       TaskSpanSeconds, \n" +
                                "       OTSartSeconds, \n" +
                                "       OTEndSeconds \n" +
                            "FROM   ( \n"+
                                "                       SELECT          C.FirstName, \n"+
                                "                                       C.LastName, \n"+
                                "                                       A.AttendantId, \n"+
                                "                                       A.CreatedDate AS FirstEventCreatedDate, \n"+
                                "                                       A.EventLogId  AS FirstEventLogId, \n"+
                                "                                       A.EventId     AS FirstEventId, \n"+
                                "                                       A.UserId, \n"+
                                "                                       A.DeviceId, \n"+
                                "                                       A.Description, \n"+
                                "                                       A.CustomerId, \n"+
                                "                                       A.TaskId, \n"+
                                "                                       A.TimeStamp AS CheckInTS, \n"+
                                "                                       A.FirstLogType, \n"+
                                "                                       B.CheckOutTS, \n"+
                                "                                       B.LastEventCreatedDate, \n"+
                                "                                       B.LastEventLogId, \n"+
                                "                                       B.LastEventLogType, \n"+
                                "                                       B.LastEventId, \n"+
                                "                                       A.WorkTimeSeconds AS WorkTimeSeconds, \n"+
                                "                                       A.TaskStart       AS TaskStart, \n"+
                                "                                       A.TaskSpanSeconds AS TaskSpanSeconds, \n"+
                                "                                       A.OTSartSeconds   AS OTSartSeconds, \n"+
                                "                                       A.OTEndSeconds    AS OTEndSeconds \n"+
                                "                       FROM            ( \n"+
                                "                                              SELECT eLogs.AttendantId, \n"+
                                "                                                     eLogs.CreatedDate, \n"+
                                "                                                     eLogs.EventLogId, \n"+
                                "                                                     eLogs.EventId, \n"+
                                "                                                     eLogs.UserId, \n"+
                                "                                                     eLogs.DeviceId, \n"+
                                "                                                     eLogs.Description, \n"+
                                "                                                     eLogs.CustomerId, \n"+
                                "                                                     eLogs.TaskId, \n"+
                                "                                                     eLogs.TimeStamp, \n"+
                                "                                                     eLogs.LogType AS FirstLogType, \n"+
                                "                                                     eLogs.WorkTimeSeconds, \n"+
                                "                                                     eLogs.TaskStart, \n"+
                                "                                                     eLogs.TaskSpanSeconds, \n"+
                                "                                                     eLogs.OTSartSeconds, \n"+
                                "                                                     eLogs.OTEndSeconds , \n"+
                                "                                                     IsDeleted, \n"+
                                "                                                     nextIndex \n"+
                                "                                              FROM   EventLog AS eLogs \n"+
                                "                                              WHERE  eLogs.TaskStart BETWEEN Datetime('%4$s') AND    Datetime('%5$s')\n"+
                                "                                              AND    eLogs.EventId = %1$s \n"+
                                "                                              AND    eLogs.nextIndex=-1 %2$s %3$s \n"+
                                "                                              AND    %7$s eLogs.IsDeleted = 0 \n"+
                                "                                              AND    eLogs.CustomerId=%6$s ) AS A \n"+
                                "                       INNER JOIN \n"+
                                "                                       ( \n"+
                                "                                              SELECT usr.FirstName, \n"+
                                "                                                     usr.LastName, \n"+
                                "                                                     usr.UserId \n"+
                                "                                              FROM   USER AS usr %12$s) AS C \n"+
                                "                       ON              A.UserId = C.UserId \n"+
                                "                       LEFT OUTER JOIN \n"+
                                "                                       ( \n"+
                                "                                              SELECT CreatedDate AS LastEventCreatedDate, \n"+
                                "                                                     EventLogId  AS LastEventLogId, \n"+
                                "                                                     EventId     AS LastEventId, \n"+
                                "                                                     TIMESTAMP   AS CheckOutTS, \n"+
                                "                                                     PreviousIndex, \n"+
                                "                                                     LogType AS LastEventLogType \n"+
                                "                                              FROM   EventLog \n"+
                                "                                              WHERE  EventId=2 \n"+
                                "                                              AND    IsDeleted=0) AS B \n"+
                                "                       ON              A.EventLogId = B.PreviousIndex \n"+
                                "                       UNION ALL \n"+
                                "                       SELECT          C.FirstName, \n"+
                                "                                       C.LastName, \n"+
                                "                                       B.AttendantId, \n"+
                                "                                       FirstEventCreatedDate, \n"+
                                "                                       A.EventLogId AS FirstEventLogId, \n"+
                                "                                       A.EventId    AS FirstEventId, \n"+
                                "                                       B.UserId, \n"+
                                "                                       B.DeviceId, \n"+
                                "                                       B.Description, \n"+
                                "                                       B.CustomerId, \n"+
                                "                                       B.TaskId, \n"+
                                "                                       A.TimeStamp AS CheckInTS, \n"+
                                "                                       A.FirstLogType, \n"+
                                "                                       B.CheckOutTS, \n"+
                                "                                       B.LastEventCreatedDate, \n"+
                                "                                       B.LastEventLogId, \n"+
                                "                                       B.LastEventLogType, \n"+
                                "                                       B.LastEventId , \n"+
                                "                                       B.WorkTimeSeconds AS WorkTimeSeconds, \n"+
                                "                                       B.TaskStart       AS TaskStart, \n"+
                                "                                       B.TaskSpanSeconds AS TaskSpanSeconds , \n"+
                                "                                       B.OTSartSeconds   AS OTSartSeconds, \n"+
                                "                                       B.OTEndSeconds    AS OTEndSeconds \n"+
                                "                       FROM            ( \n"+
                                "                                              SELECT AttendantId, \n"+
                                "                                                     UserId, \n"+
                                "                                                     CreatedDate AS LastEventCreatedDate, \n"+
                                "                                                     DeviceId, \n"+
                                "                                                     Description, \n"+
                                "                                                     EventLogId AS LastEventLogId, \n"+
                                "                                                     EventId    AS LastEventId, \n"+
                                "                                                     CustomerId, \n"+
                                "                                                     TaskId, \n"+
                                "                                                     TIMESTAMP AS CheckOutTS, \n"+
                                "                                                     WorkTimeSeconds, \n"+
                                "                                                     TaskStart, \n"+
                                "                                                     TaskSpanSeconds, \n"+
                                "                                                     OTSartSeconds, \n"+
                                "                                                     OTEndSeconds, \n"+
                                "                                                     PreviousIndex, \n"+
                                "                                                     LogType AS LastEventLogType, \n"+
                                "                                                     TaskStart, \n"+
                                "                                                     IsDeleted \n"+
                                "                                              FROM   EventLog \n"+
                                "                                              WHERE  TaskStart BETWEEN DATETIME('%4$s') AND    DATETIME('%5$s')\n"+
                                "                                              AND    %8$s %9$s %11$s EventId=2 \n"+
                                "                                              AND    IsDeleted = 0 \n"+
                                "                                              AND    PreviousIndex= -1) AS B \n"+
                                "                       INNER JOIN \n"+
                                "                                       ( \n"+
                                "                                              SELECT usr.FirstName, \n"+
                                "                                                     usr.LastName, \n"+
                                "                                                     usr.UserId \n"+
                                "                                              FROM   USER AS usr %12$s) AS C \n"+
                                "                       ON              B.UserId = C.UserId \n"+
                                "                       LEFT OUTER JOIN \n"+
                                "                                       ( \n"+
                                "                                              SELECT eLogs.CreatedDate AS FirstEventCreatedDate,\n"+
                                "                                                     eLogs.EventLogId, \n"+
                                "                                                     eLogs.EventId, \n"+
                                "                                                     eLogs.TimeStamp, \n"+
                                "                                                     eLogs.LogType AS FirstLogType \n"+
                                "                                              FROM   EventLog      AS eLogs \n"+
                                "                                              WHERE  %7$s eLogs.EventId=%1$s \n"+
                                "                                              AND    eLogs.IsDeleted = 0 \n"+
                                "                                              AND    eLogs.CustomerId=%6$s ) AS A \n"+
                                "                       ON              B.PreviousIndex = A.EventLogId) %10$s";
            // Slots 3 and 9 get empty strings; each argument's position must track the numbered
            // placeholders above.
            String formattedText = String.format(text, task, userData, "", dateFormat.format(hint), dateFormat.format(since), status, logType, userData1, "", orderBy, taskCondition, subQ);
            // As above, every value is inlined, so no selection arguments are passed.
            Cursor cursor = db.rawQuery(formattedText, new String[]{});
            try {
            while (cursor.moveToNext()) {
                try {
                    DataRecord record = new DataRecord();
                    ContentValues contentValues = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

                    // The mapping below is the same column-to-field pairing as in
                    // getAttendanceRecords: -1 for missing event ids, EPOCH for a missing
                    // TaskStart, and unset fields for missing check-in, check-out and event dates.
                    record.setOfflineId(contentValues.getAsLong("AttendantId"));

                    String strCheckInTS = contentValues.getAsString("CheckInTS");
                    if (strCheckInTS != null) {
                        record.setStartTime(dateFormat.parse(strCheckInTS));
                    }

                    String strCheckOutTS = contentValues.getAsString("CheckOutTS");
                    if (strCheckOutTS != null) {
                        record.setEndTime(dateFormat.parse(strCheckOutTS));
                    }

                    record.setDeviceType(contentValues.getAsLong("CustomerId"));
                    record.setLat(contentValues.getAsString("Description"));
                    record.setSessionId(contentValues.getAsLong("DeviceId"));

                    String strFirstEventCreatedDate = contentValues.getAsString("FirstEventCreatedDate");
                    if (strFirstEventCreatedDate != null) {
                        record.setTimeStamp(dateFormat.parse(strFirstEventCreatedDate));
                    }

                    Long firstEventId = contentValues.getAsLong("FirstEventId");
                    record.setDeviceId(firstEventId == null ? Long.valueOf(-1) : firstEventId);

                    Long firstEventLogId = contentValues.getAsLong("FirstEventLogId");
                    record.setUserId(firstEventLogId == null ? Long.valueOf(-1) : firstEventLogId);

                    record.setLon(contentValues.getAsString("FirstName"));

                    String strLastEventCreatedDate = contentValues.getAsString("LastEventCreatedDate");
                    if (strLastEventCreatedDate != null) {
                        record.setModifiedDate(dateFormat.parse(strLastEventCreatedDate));
                    }

                    Long lastEventId = contentValues.getAsLong("LastEventId");
                    record.setEntityType(lastEventId == null ? Long.valueOf(-1) : lastEventId);

                    Long lastEventLogId = contentValues.getAsLong("LastEventLogId");
                    record.setTaskId(lastEventLogId == null ? -1L : lastEventLogId);

                    record.setAlt(contentValues.getAsString("LastName"));
                    record.setStatus(contentValues.getAsLong("TaskId"));
                    record.setCustomerId(contentValues.getAsLong("UserId"));
                    record.setOccurrence(contentValues.getAsLong("WorkTimeSeconds"));

                    String strTaskStart = contentValues.getAsString("TaskStart");
                    record.setCreatedDate(strTaskStart != null ? dateFormat.parse(strTaskStart) : DateUtils.EPOCH);

                    record.setWorkTimeSeconds(contentValues.getAsLong("TaskSpanSeconds"));
                    record.setEditable(contentValues.getAsLong("OTSartSeconds"));
                    record.setCapability(contentValues.getAsLong("OTEndSeconds"));

                    list.add(record);
                } catch (ParseException e) {
                    throw new AssertionError("Issue in parsing the Date Time");
                }
            }
            } finally {
                cursor.close();
            }
            return list;
        }

        /**
         * Counts rows for users in group 5 whose latest non-deleted EventLog row has eventid 1 and
         * whose status is 2. T groups EventLog by userid with MAX(timestamp), and SQLite fills the
         * bare eventid from the row holding that maximum. T is left-joined, but the outer WHERE on
         * eventid drops users without a matching T row. A user linked to group 5 more than once is
         * counted once per link.
         */
        public static int countUsersWithEvent(SQLiteDatabase db) {
            String text = "SELECT T.eventid AS EventId, uid AS UserId,status,timestamp FROM " +
                    "  (SELECT * FROM " +
                    "  (SELECT userid AS uId, usergroupid FROM " +
                    "  usertousergroup WHERE  usertousergroup.usergroupid IN ( 5 )) A " +
                    "JOIN USER ON A.uid = USER.userid) " +
                    "LEFT JOIN (SELECT * FROM " +
                    "  (SELECT * FROM " +
                    "  (SELECT userid,eventid,Max(timestamp) AS TIMESTAMP " +
                    "FROM   eventlog WHERE  isdeleted = 0  GROUP  BY userid) " +
                    "WHERE eventid = 1))T " +
                    "ON uid = T.userid WHERE  eventid = 1 AND status  = 2";
            // The query takes no inputs, so the SQL text is fixed.
            Cursor cursor = db.rawQuery(text, new String[]{});
            try {
                // getCount runs the query to the end to count its rows; no row data is read.
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        /**
         * Lists users of the given groups whose latest EventLog row was modified after hint and
         * whose Status is 2, sorted by sortBy in the chosen direction and optionally paged. Each
         * user is joined to T, which holds one row per UserId taken from the row with the greatest
         * TimeStamp. Users with no events get NULL in T, fail the EventModifiedDate test and so
         * never appear.
         */
        public static List<ActiveUserView> getActiveUsers(SQLiteDatabase db,
                                                          List<Long> entityAutoIds, Date hint,
                                                          String sortBy, boolean descending, boolean includePhoto,
                                                          int limit, int offset) {
            List<ActiveUserView> list = new ArrayList<>();
            // sortBy is pasted into ORDER BY, so only the listed column names pass through
            // unchanged. Anything else is mapped: "LastEventId" to EventId, "Name" to FirstName
            // and any other text to ModifiedDate. A null sortBy is not in the list and makes the
            // switch throw NullPointerException.
            if (!Arrays.asList("EventId",
                    "UserId",
                    "SystemId",
                    "LoginName",
                    "FirstName",
                    "LastName",
                    "Email",
                    "Photo",
                    "Status",
                    "CreatedDate",
                    "TimeStamp",
                    "ModifiedDate",
                    "StringField1",
                    "StringField2",
                    "StringField3",
                    "StringField4",
                    "StringField5",
                    "LongField1",
                    "LongField2",
                    "LongField3",
                    "LongField4",
                    "LongField5").contains(sortBy)) {
                switch (sortBy) {
                    case "LastEventId":
                        sortBy = "EventId";
                        break;
                    case "Name":
                        sortBy = "FirstName";
                        break;
                    default:
                        sortBy =  "ModifiedDate";
                        break;
                }
            }
            String limitOffset = "";
            if ((limit != -1) && (offset != -1)) {
                // Paging applies only when both values are set, for example " limit 25 OFFSET 50".
                // It follows the sort direction in the ORDER BY clause.
                limitOffset = String.format(" limit %d OFFSET %d", limit, offset);
            }
            // Joins the group ids with commas for the IN list, so [3, 7, 9] becomes "3,7,9". An
            // empty list gives "IN ()", which SQLite accepts and which matches no group, so the
            // result is empty.
            boolean first = true;
            String ids = "";
            for (long entityId : entityAutoIds) {
                if (first) {
                    first = false;
                    ids += String.valueOf(entityId);
                } else {
                    ids += ("," + String.valueOf(entityId));
                }
            }
            // Photo is selected only on request, and its trailing comma lets it sit in front of
            // Status. When it is left out, the Photo column is absent and setPhoto receives null.
            String photo = includePhoto ? "Photo," : "";
            // Placeholders: 1 group ids, 2 paging, 3 hint, 4 sort column, 5 optional Photo, 6 ASC
            // or DESC. ModifiedDate in this result is the event's ModifiedDate, which T exposes as
            // EventModifiedDate, not the user's own.
            String text = "SELECT    T.EventId           AS EventId, \n"+
                    "          T.TaskId            AS TaskId, \n"+
                    "          T.EventModifiedDate AS ModifiedDate, \n"+
                    "          CustomerId, \n"+
                    "          uId AS UserId, \n"+
                    "          SystemId, \n"+
                    "          LoginName, \n"+
                    "          FirstName, \n"+
                    "          LastName, \n"+
                    "          Email, \n"+
                    "          %5$s Status, \n"+
                    "          CreatedDate, \n"+
                    "          TimeStamp, \n"+
                    "          StringField1, \n"+
                    "          StringField2, \n"+
                    "          StringField3, \n"+
                    "          StringField4, \n"+
                    "          StringField5, \n"+
                    "          LongField1, \n"+
                    "          LongField2, \n"+
                    "          LongField3, \n"+
                    "          LongField4, \n"+
                    "          LongField5 \n"+
                    "FROM     ( \n"+
                    "                 SELECT * \n"+
                    "                 FROM   ( \n"+
                    "                               SELECT UserId AS uId, \n"+
                    "                                      UserGroupId \n"+
                    "                               FROM   UserToUserGroup \n"+
                    "                               WHERE  UserToUserGroup.UserGroupId IN (%1$s)) A \n"+
                    "                 JOIN   USER \n"+
                    "                 ON     A.uId = USER.UserId) \n"+
                    "LEFT JOIN \n"+
                    "          ( \n"+
                    "                 SELECT * \n"+
                    "                 FROM  ( \n"+
                    "                               SELECT * \n"+
                    "                               FROM   ( \n"+
                    "                                               SELECT   UserId, \n"+
                    "                                                        EventId, \n"+
                    "                                                        ModifiedDate AS EventModifiedDate, \n"+
                    "                                                        TaskId, \n"+
                    "                                                        CreatedDate    AS EventCreatedDate, \n"+
                    "                                                        MAX(TimeStamp) AS TimeStamp \n"+
                    "                                               FROM     EventLog \n"+
                    "                                               WHERE    IsDeleted = 0 \n"+
                    "                                               GROUP BY UserId ) ))T \n"+
                    "ON        uId=T.UserId \n"+
                    "WHERE     T.EventModifiedDate>DATETIME('%3$s') AND Status = 2\n"+
                    "ORDER BY  %4$s %6$s %2$s";
            // descending becomes DESC, otherwise ASC, and is placed between the sort column and
            // the paging text.
            String formattedText = String.format(text, ids, limitOffset, dateFormat.format(hint), sortBy, photo, descending ? "DESC" : "ASC");
            Cursor cursor = db.rawQuery(formattedText, new String[]{});
            try {
            // An empty result leaves the list empty.
            while (cursor.moveToNext()) {
                ActiveUserView activeUser = new ActiveUserView();
                ContentValues contentValues = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

                // EventId and TaskId become -1 when the latest event row holds NULL in them.
                Long eventId = contentValues.getAsLong("EventId");
                activeUser.setLastEventId(eventId == null ? -1L : eventId);

                Long taskId = contentValues.getAsLong("TaskId");
                activeUser.setTaskId(taskId == null ? -1L : taskId);

                activeUser.setCustomerId(contentValues.getAsLong("CustomerId"));
                activeUser.setUserId(contentValues.getAsLong("UserId"));

                // SystemId never reaches the view as null here; getActiveUsersFiltered passes it
                // through unchanged.
                String systemId = contentValues.getAsString("SystemId");
                activeUser.setSystemId(systemId == null ? "" : systemId);

                activeUser.setLoginName(contentValues.getAsString("LoginName"));
                activeUser.setFirstName(contentValues.getAsString("FirstName"));
                activeUser.setLastName(contentValues.getAsString("LastName"));
                activeUser.setEmailAddress(contentValues.getAsString("Email"));
                // getAsByteArray returns the stored BLOB when Photo was selected and null when it
                // was not.
                activeUser.setPhoto(contentValues.getAsByteArray("Photo"));
                // Status is read as an Integer and converted by UserStatus.getEnumValue.
                activeUser.setStatus(UserStatus.getEnumValue(contentValues.getAsInteger("Status")));

                // NULL dates are left unset on the view. Any exception inside this block, not only
                // ParseException, becomes AssertionError.
                try {
                    String strCreatedDate = contentValues.getAsString("CreatedDate");
                    if (strCreatedDate != null) {
                        activeUser.setCreatedDate(dateFormat.parse(strCreatedDate));
                    }

                    String strModifiedDate = contentValues.getAsString("ModifiedDate");
                    if (strModifiedDate != null) {
                        activeUser.setModifiedDate(dateFormat.parse(strModifiedDate));
                    }

                    String strTimeStamp = contentValues.getAsString("TimeStamp");
                    if (strTimeStamp != null) {
                        activeUser.setLastLogTime(dateFormat.parse(strTimeStamp));
                    }
                } catch (Exception e) {
                    throw new AssertionError("Issue in parsing the Date Time");
                }

                activeUser.setStringField1(contentValues.getAsString("StringField1"));
                activeUser.setStringField2(contentValues.getAsString("StringField2"));
                activeUser.setStringField3(contentValues.getAsString("StringField3"));
                activeUser.setStringField4(contentValues.getAsString("StringField4"));
                activeUser.setStringField5(contentValues.getAsString("StringField5"));

                // Missing long fields default to 0, unlike the -1 used for event and task ids.
                Long longField1 = contentValues.getAsLong("LongField1");
                activeUser.setLongField1(longField1 == null ? 0L : longField1);

                Long longField2 = contentValues.getAsLong("LongField2");
                activeUser.setLongField2(longField2 == null ? 0L : longField2);

                Long longField3 = contentValues.getAsLong("LongField3");
                activeUser.setLongField3(longField3 == null ? 0L : longField3);

                Long longField4 = contentValues.getAsLong("LongField4");
                activeUser.setLongField4(longField4 == null ? 0L : longField4);

                Long longField5 = contentValues.getAsLong("LongField5");
                activeUser.setLongField5(longField5 == null ? 0L : longField5);

                list.add(activeUser);
            }
            } finally {
                cursor.close();
            }
            return list;
        }

        /**
         * Lists users of the given groups whose own USER ModifiedDate is later than hint, each
         * joined to their latest event if there is one, sorted ascending by sortBy and optionally
         * paged. Users without events stay in the result because the WHERE clause reads only a
         * user column, so event-derived values fall back to defaults below. There is no Status = 2
         * condition here, unlike getActiveUsers.
         */
        public static List<ActiveUserView> getActiveUsersFiltered(SQLiteDatabase db,
                                                                  List<Long> entityAutoIds, Date hint,
                                                                  String sortBy, boolean includePhoto,
                                                                  boolean excludeInactive, int limit,
                                                                  int offset) {
            List<ActiveUserView> list = new ArrayList<>();
            // Same whitelist and mapping as in getActiveUsers. There is no direction parameter, so
            // the ORDER BY uses SQLite's default ascending order.
            if (!Arrays.asList("EventId",
                    "UserId",
                    "SystemId",
                    "LoginName",
                    "FirstName",
                    "LastName",
                    "Email",
                    "Photo",
                    "Status",
                    "CreatedDate",
                    "TimeStamp",
                    "ModifiedDate",
                    "StringField1",
                    "StringField2",
                    "StringField3",
                    "StringField4",
                    "StringField5",
                    "LongField1",
                    "LongField2",
                    "LongField3",
                    "LongField4",
                    "LongField5").contains(sortBy)) {
                switch (sortBy) {
                    case "LastEventId":
                        sortBy = "EventId";
                        break;
                    case "Name":
                        sortBy = "FirstName";
                        break;
                    default:
                        sortBy =  "ModifiedDate";
                        break;
                }
            }
            String limitOffset = "";
            String excludedUsers = "";
            // " WHERE USER.status != 1 " is added after the user join only when excludeInactive is
            // false; with true, every linked user row is kept.
            if (!excludeInactive) {
                excludedUsers = " WHERE USER.status != 1 ";
            }
            if ((limit != -1) && (offset != -1)) {
                // For example, limit 10 and offset 20 yield " limit 10 offset 20 ", appended after
                // the sort column.
                limitOffset = String.format(" limit %d offset %d ", limit, offset);
            }
            boolean first = true;
            String ids = "";
            // Same id joining as in getActiveUsers; an empty list yields "IN ()" and no rows.
            for (long entityId : entityAutoIds) {
                if (first) {
                    first = false;
                    ids += String.valueOf(entityId);
                } else {
                    ids += ("," + String.valueOf(entityId));
                }
            }
            String photo = includePhoto ? "Photo," : "";
            // Placeholders: 1 group ids, 2 paging, 3 hint, 4 sort column, 5 optional Photo, 6
            // optional status filter after the join condition. Bare ModifiedDate and CreatedDate
            // resolve to USER's columns, because T renames its own to EventModifiedDate and
            // EventCreatedDate. ModifiedDate is selected twice, but both copies hold the same
            // value, so the single entry ContentValues keeps is unaffected.
            String text = "SELECT    T.EventId AS EventId, \n"+
                    "          T.TaskId  AS TaskId, \n"+
                    "          ModifiedDate, \n"+
                    "          CustomerId, \n"+
                    "          uId AS UserId, \n"+
                    "          SystemId, \n"+
                    "          LoginName, \n"+
                    "          FirstName, \n"+
                    "          LastName, \n"+
                    "          Email, \n"+
                    "          %5$s Status, \n"+
                    "          CreatedDate, \n"+
                    "          ModifiedDate, \n"+
                    "          TimeStamp, \n"+
                    "          StringField1, \n"+
                    "          StringField2, \n"+
                    "          StringField3, \n"+
                    "          StringField4, \n"+
                    "          StringField5, \n"+
                    "          LongField1, \n"+
                    "          LongField2, \n"+
                    "          LongField3, \n"+
                    "          LongField4, \n"+
                    "          LongField5 \n"+
                    "FROM     ( \n"+
                    "                 SELECT * \n"+
                    "                 FROM   ( \n"+
                    "                               SELECT UserId AS uId, \n"+
                    "                                      UserGroupId \n"+
                    "                               FROM   UserToUserGroup \n"+
                    "                               WHERE  UserToUserGroup.UserGroupId IN (%1$s)) A \n"+
                    "                 JOIN   USER \n"+
                    "                 ON     A.uId = USER.UserId %6$s) \n"+
                    "LEFT JOIN \n"+
                    "          ( \n"+
                    "                 SELECT * \n"+
                    "                 FROM  ( \n"+
                    "                               SELECT * \n"+
                    "                               FROM   ( \n"+
                    "                                               SELECT   UserId, \n"+
                    "                                                        EventId, \n"+
                    "                                                        ModifiedDate AS EventModifiedDate, \n"+
                    "                                                        TaskId, \n"+
                    "                                                        CreatedDate    AS EventCreatedDate, \n"+
                    "                                                        MAX(TIMESTAMP) AS TimeStamp \n"+
                    "                                               FROM     EventLog \n"+
                    "                                               WHERE    IsDeleted = 0 \n"+
                    "                                               GROUP BY UserId ) ))T \n"+
                    "ON        uId=T.UserId \n"+
                    "WHERE     ModifiedDate>DATETIME('%3$s') \n"+
                    "ORDER BY  %4$s %2$s";
            // Arguments follow the numbered placeholders. excludedUsers lands right after the USER
            // join condition, so its leading WHERE filters the joined user rows.
            String formattedText = String.format(text, ids, limitOffset, dateFormat.format(hint), sortBy, photo, excludedUsers);
            Cursor cursor = db.rawQuery(formattedText, new String[]{});
            try {
            while (cursor.moveToNext()) {
                ActiveUserView activeUser = new ActiveUserView();
                ContentValues contentValues = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

                // EventId and TaskId are NULL for users with no EventLog row and become -1.
                Long eventId = contentValues.getAsLong("EventId");
                activeUser.setLastEventId(eventId == null ? -1L : eventId);

                Long taskId = contentValues.getAsLong("TaskId");
                activeUser.setTaskId(taskId == null ? -1L : taskId);

                activeUser.setCustomerId(contentValues.getAsLong("CustomerId"));
                activeUser.setUserId(contentValues.getAsLong("UserId"));
                // SystemId is passed through unchanged here, so it may be null.
                activeUser.setSystemId(contentValues.getAsString("SystemId"));
                activeUser.setLoginName(contentValues.getAsString("LoginName"));
                activeUser.setFirstName(contentValues.getAsString("FirstName"));
                activeUser.setLastName(contentValues.getAsString("LastName"));
                activeUser.setEmailAddress(contentValues.getAsString("Email"));
                // Photo is null unless includePhoto added the column.
                activeUser.setPhoto(contentValues.getAsByteArray("Photo"));
                activeUser.setStatus(UserStatus.getEnumValue(contentValues.getAsInteger("Status")));

                // Dates are never left null: a NULL column becomes DateUtils.EPOCH. CreatedDate
                // and ModifiedDate first try dateFormat and, on ParseException, fall back to
                // DateUtils.parseDate; TimeStamp has no fallback. Any exception left over,
                // including one from the fallback, becomes AssertionError.
                try {
                    String strCreatedDate = contentValues.getAsString("CreatedDate");
                    if (strCreatedDate != null) {
                        try {
                            activeUser.setCreatedDate(dateFormat.parse(strCreatedDate));
                        } catch (ParseException e) {
                            Date createdDate = DateUtils.parseDate(strCreatedDate);
                            activeUser.setCreatedDate(createdDate);
                        }

                    } else {
                        activeUser.setCreatedDate(DateUtils.EPOCH);
                    }
                    String strModifiedDate = contentValues.getAsString("ModifiedDate");

                    if (strModifiedDate != null) {
                        try {
                            activeUser.setModifiedDate(dateFormat.parse(strModifiedDate));
                        } catch (ParseException e) {
                            Date modifiedDate = DateUtils.parseDate(strModifiedDate);
                            activeUser.setModifiedDate(modifiedDate);
                        }
                    } else {
                        activeUser.setModifiedDate(DateUtils.EPOCH);
                    }
                    String strTimeStamp = contentValues.getAsString("TimeStamp");
                    if (strTimeStamp != null) {
                        activeUser.setLastLogTime(dateFormat.parse(strTimeStamp));
                    } else {
                        // TimeStamp is NULL for users with no event, which gives a lastLogTime of
                        // EPOCH.
                        activeUser.setLastLogTime(DateUtils.EPOCH);
                    }
                } catch (Exception e) {
                    throw new AssertionError("Issue in parsing the Date Time");
                }

                activeUser.setStringField1(contentValues.getAsString("StringField1"));
                activeUser.setStringField2(contentValues.getAsString("StringField2"));
                activeUser.setStringField3(contentValues.getAsString("StringField3"));
                activeUser.setStringField4(contentValues.getAsString("StringField4"));
                activeUser.setStringField5(contentValues.getAsString("StringField5"));

                // Missing long fields default to 0 here as well.
                Long longField1 = contentValues.getAsLong("LongField1");
                activeUser.setLongField1(longField1 == null ? 0L : longField1);

                Long longField2 = contentValues.getAsLong("LongField2");
                activeUser.setLongField2(longField2 == null ? 0L : longField2);

                Long longField3 = contentValues.getAsLong("LongField3");
                activeUser.setLongField3(longField3 == null ? 0L : longField3);

                Long longField4 = contentValues.getAsLong("LongField4");
                activeUser.setLongField4(longField4 == null ? 0L : longField4);

                Long longField5 = contentValues.getAsLong("LongField5");
                activeUser.setLongField5(longField5 == null ? 0L : longField5);

                list.add(activeUser);
            }
            } finally {
                cursor.close();
            }
            return list;
        }

    }

}
