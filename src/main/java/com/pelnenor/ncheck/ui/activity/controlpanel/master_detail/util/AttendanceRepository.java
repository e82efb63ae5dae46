/*
 * Loads attendance data for the control panel through the data service held by MainController,
 * using static calls with no shared state. Two private fetchers wrap single service requests and
 * turn a non-Ok code or any exception into null. loadEventLogs asks for one day of event logs page
 * by page and joins the pages into one list. loadDayStatuses fetches the task calendar for a whole
 * month and reduces it to one DayStatus per day.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util;

import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.util.TaskInstanceStatus;
import com.pelnenor.ncheck.dataService.bo.view.EventLogView;
import com.pelnenor.ncheck.dataService.bo.view.TaskInstanceCalenderDayView;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.logging.DayStamp;
import com.pelnenor.ncheck.ui.activity.controlpanel.common.ControlPanelCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttendanceRepository {

    private static final String TAG = "m";

    /**
     * loadDayStatuses only ever stores Error or HasTask. A day with no entry in its map had no
     * record with a status.
     */
    public enum DayStatus {
        Error,
        NoTask,
        NoError,
        HasTask
    }

    /**
     * Fetches one page of at most 100 entries starting at offset. It returns null on a non-Ok code
     * or on an exception, which is logged.
     */
    private static List<EventLogView> fetchEventLogPage(long userId, long entityId, long entityTypeId, boolean groupBy, Date start, Date end, int offset) {
        try {
            NCheckServiceObject<List<EventLogView>> serviceObject =
                    MainController.getInstance().getDataService().getEventLogs(userId,
                            entityId, entityTypeId, -1L, groupBy, false, start, end, offset, 100);

            if (serviceObject.getCode() == ReturnCode.Ok)
                return serviceObject.getValue();

        } catch (Exception ex) {

            AppLogger.logInfo(TAG, ex.toString());

        }
        return null;
    }

    /**
     * Requests the task calendar for the current user taken from ControlPanelCache. It returns
     * null on a non-Ok code or on a logged exception.
     */
    private static List<TaskInstanceCalenderDayView> fetchCalendarDays(long entityId, long entityTypeId,
                                                                       Date start, Date end, boolean isUTC) {
        try {

            NCheckServiceObject<List<TaskInstanceCalenderDayView>> serviceObject =
                    MainController.getInstance().getDataService().getTaskInstanceCalendarDays(
                            String.valueOf(ControlPanelCache.getCurrentUserId()), entityTypeId, entityId,
                            -1L, isUTC, start, end);

            if (serviceObject.getCode() == ReturnCode.Ok)
                return serviceObject.getValue();

        } catch (Exception ex) {
            AppLogger.logInfo(TAG, ex.toString());
        }
        return null;
    }

    public static List<EventLogView> loadEventLogs(long entityId,
                                                   long entityTypeId, Date start, boolean groupBy, boolean isUTC) {

        try {

            // Truncates start to local midnight; for example, 14:35 on a day becomes 00:00:00.000
            // of that day.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(start);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            Date begin = calendar.getTime();

            // Read from the same unchanged calendar, so begin and end are the same instant.
            Date end = calendar.getTime();

            List<EventLogView> events = new ArrayList<>();
            List<EventLogView> currentPage = null;

            boolean hasNextPage = true;
            int offset = 0;

            // a full page of 100 means more entries may follow
            while (hasNextPage) {

                currentPage = fetchEventLogPage(
                        ControlPanelCache.getCurrentUserId(), entityTypeId, entityId, groupBy,
                        begin, end, offset);

                // A failed fetch returns null here. addAll then throws, and the catch below
                // returns null for the whole load, dropping any pages already gathered.
                events.addAll(currentPage);

                // Only a full page of 100 asks for more. With 250 entries the loop fetches at
                // offsets 0, 100 and 200 and stops on the page of 50. With exactly 200 entries, a
                // third request at offset 200 ends the loop when it comes back short.
                if (currentPage != null && currentPage.size() == 100) {
                    offset += 100;
                } else
                    hasNextPage = false;
            }

            return events;

        } catch (Exception ex) {
            // Any failure yields null rather than a partial list.
            AppLogger.logInfo(TAG, "Error while retrieving event logs\n" + ex.toString());
            return null;
        }
    }

    /**
     * month may be any date within the month. The map is keyed by DayStamp, so lookups rely on
     * separate DayStamp instances for the same day being equal.
     */
    public static Map<DayStamp, DayStatus> loadDayStatuses(long userId,
                                                           long entityTypeIndex, Date month, boolean includeGroups) {

        Map<DayStamp, DayStatus> dayMap = null;

        try {

            Calendar calendar = Calendar.getInstance();

            calendar.setTime(month);
            // Steps back to day 1 while keeping the time of day; from the 17th it adds 1 - 17 =
            // -16 days.
            calendar.add(Calendar.DAY_OF_MONTH, 1 - calendar.get(Calendar.DAY_OF_MONTH));
            Date start = calendar.getTime();

            // One month forward, then one day back, gives the last day of the same month, e.g. 1
            // March to 1 April to 31 March. Calendar therefore handles month lengths and leap
            // years.
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            Date end = calendar.getTime();

            dayMap = new HashMap<>();
            List<TaskInstanceCalenderDayView> days =
                    fetchCalendarDays(userId, entityTypeIndex, start, end, includeGroups);

            if (days != null && days.size() > 0) {
                for (TaskInstanceCalenderDayView day : days) {
                    Date dayDate = day.getDayBegin();

                    // The first record for a day sets its status from the first entry of its
                    // status list: anything but Valid gives Error, and Valid gives HasTask. A
                    // record with an empty list adds nothing.
                    if (!dayMap.containsKey(new DayStamp(dayDate))) {
                        if (day.getStatusList().size() > 0) {
                            dayMap.put(new DayStamp(dayDate),
                                    day.getStatusList().get(0) != TaskInstanceStatus.Valid
                                            ? DayStatus.Error : DayStatus.HasTask);
                        }

                    } else if (dayMap.get(new DayStamp(dayDate)) != DayStatus.Error) {
                        // Later records for the same day are only read while the day is not Error,
                        // so Error sticks. Valid then invalid ends as Error, and invalid then
                        // Valid stays Error.
                        if (day.getStatusList().size() > 0) {
                            dayMap.put(new DayStamp(dayDate),
                                    day.getStatusList().get(0) != TaskInstanceStatus.Valid
                                            ? DayStatus.Error : DayStatus.HasTask);
                        }

                    }

                }

            }

            // An empty map means the calendar request failed or had no usable days. Null means an
            // exception in this method.
            return dayMap;
        } catch (Exception ex) {
            return null;
        }
    }

}
