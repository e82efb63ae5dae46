/*
 * Holds one task enrollment event result as an XML object that Simple XML maps to optional
 * elements in the NCheck.Core.Model namespace, in the order that @Order gives. Most fields are
 * stored in their wire form and converted only in accessors. The timestamp is kept as an ISO
 * string that DateUtils parses on get and formats on set. The photo is kept as Base64 text that
 * getImageData decodes. The daily, weekly and monthly work durations are kept as strings that
 * getWorkedHours parses and formats as hours and minutes.
 */
package com.pelnenor.ncheck.dataService.bo.util;

import android.util.Base64;

import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.dataService.bo.Event;
import com.pelnenor.ncheck.dataService.bo.Task;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Entries here must match the field names exactly as spelled, including "ShiftGrops", or the
 * element order will not line up with the fields.
 */
@Order(elements = { "Address", "DailyWork", "EmployeeId", "Events", "InsertedId", "LatLon", "LoginName", "MonthlyWork", "Photo", "ShiftGrops",
		"Status",
		"Tasks", "TimeStamp", "WeeklyWork", "UserId", "UserName" })
@Namespace(reference = "NCheck.Core.Model")
@Root(strict = false, name = "TaskEnrollEventData")
public class TaskEnrollEventData {

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Address;

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String DailyWork;

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String EmployeeId;

	@ElementList(inline = false, required = false, type = Event.class)
	@Namespace(reference = "NCheck.Core.Model")
	private List<Event> Events;

	// Static, so Simple XML does not map it; it only tags the log line in getWorkedHours.
	private static final String LOG_TAG = TaskEnrollEventData.class.getSimpleName();
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String WeeklyWork;

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long InsertedId;

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String LatLon;

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String LoginName;

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String MonthlyWork;

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Photo;

	@ElementList(inline = false, required = false, type = String.class)
	@Namespace(reference = "NCheck.Core.Model")
	private List<String> ShiftGrops;

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private TaskEnrollmentStatusCode Status;

	@ElementList(inline = false, required = false, type = Task.class)
	@Namespace(reference = "NCheck.Core.Model")
	private List<Task> Tasks;

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String TimeStamp;

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String UserName;

	// Starts at -1, so when the XML has no UserId element the field keeps -1 instead of 0.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long UserId = -1;

	// The three raw duration strings are readable only inside this class, through getWorkedHours.
	private String getDailyWork() {
		return DailyWork;
	}

	private String getMonthlyWork() {
		return MonthlyWork;
	}

	private String getWeeklyWork() {
		return WeeklyWork;
	}

	public String getAddress() {
		return Address;
	}

	public String getEmployeeId() {
		return EmployeeId;
	}

	public final List<Event> getEvents() {
		return Events;
	}

	// Decodes on every call, so each call builds a new array; it returns null when Photo is null
	// or the text does not decode.
	public byte[] getImageData() {
		byte[] contentBytes = null;
		if (Photo != null) {
			try {
				contentBytes = Base64.decode(Photo, Base64.DEFAULT);
			}
			catch (Exception e) {
				// invalid Base64 content yields null
			}
		}
		return contentBytes;
	}

	public long getInsertedId() {
		return InsertedId;
	}

	public String getLatLon() {
		return LatLon;
	}

	public String getLoginName() {
		return LoginName;
	}

	public String getPhoto() {
		return Photo;
	}

	public List<String> getShiftGrops() {
		return ShiftGrops;
	}

	public final TaskEnrollmentStatusCode getStatus() {
		return Status;
	}

	public final List<Task> getTasks() {
		return Tasks;
	}

	// Parses the stored ISO string on each call; setTimeStamp does the reverse, so a Date set here
	// is read back through DateUtils.
	public Date getTimeStamp() {
		return DateUtils.parseIsoDateTime(TimeStamp);
	}

	public long getUserId() {
		return UserId;
	}

	public String getUserName() {
		return UserName;
	}

	// Returns null unless all three durations are present; otherwise it returns a three-element
	// array in the order daily, weekly, monthly.
	public String[] getWorkedHours() {
		if (getDailyWork() == null || getWeeklyWork() == null || getMonthlyWork() == null) {
			return null;
		}
		String[] result = new String[3];

		AppLogger.logInfo(LOG_TAG, "Daily:" + getDailyWork() + " Weekly: " + getWeeklyWork() + " Monthly: " + getMonthlyWork());
		long daily = DateUtils.parseDurationMillis(getDailyWork());
		long weekly = DateUtils.parseDurationMillis(getWeeklyWork());
		long monthly = DateUtils.parseDurationMillis(getMonthlyWork());

		// each duration in milliseconds is formatted as whole hours and remaining minutes
		long daysec = daily;
		// Whole hours come first and their millis are subtracted, so the minutes are only the
		// remainder. For example, 9000000 ms gives 2 hours, 1800000 ms left and 30 minutes, which
		// formats as "02Hrs 30Mins". Leftover seconds are dropped. Hours are not wrapped at 24,
		// and %02d only pads, so 125 hours prints as "125Hrs".
		long hours = TimeUnit.MILLISECONDS.toHours(daysec);
		daysec = daysec - TimeUnit.HOURS.toMillis(hours);
		long min = TimeUnit.MILLISECONDS.toMinutes(daysec);
		result[0] = String.format("%02dHrs %02dMins", hours, min);

		daysec = weekly;
		hours = TimeUnit.MILLISECONDS.toHours(daysec);
		daysec = daysec - TimeUnit.HOURS.toMillis(hours);
		min = TimeUnit.MILLISECONDS.toMinutes(daysec);
		result[1] = String.format("%02dHrs %02dMins", hours, min);

		daysec = monthly;
		hours = TimeUnit.MILLISECONDS.toHours(daysec);
		daysec = daysec - TimeUnit.HOURS.toMillis(hours);
		min = TimeUnit.MILLISECONDS.toMinutes(daysec);
		result[2] = String.format("%02dHrs %02dMins", hours, min);

		return result;
	}

	public void setAddress(String address) {
		Address = address;
	}

	public void setDailyWork(String dailyWork) {
		DailyWork = dailyWork;
	}

	public void setEmployeeId(String employeeId) {
		EmployeeId = employeeId;
	}

	public final void setEvents(List<Event> events) {
		Events = events;
	}

	public void setInsertedId(long inserted) {
		InsertedId = inserted;
	}

	public void setLatLon(String latLon) {
		LatLon = latLon;
	}

	public void setLoginName(String loginName) {
		LoginName = loginName;
	}

	public void setMonthlyWork(String monthlyWork) {
		MonthlyWork = monthlyWork;
	}

	public void setPhoto(String photo) {
		Photo = photo;
	}

	public void setShiftGrops(List<String> shiftGrops) {
		ShiftGrops = shiftGrops;
	}

	public final void setStatus(TaskEnrollmentStatusCode status) {
		Status = status;
	}

	public final void setTasks(List<Task> tasks) {
		Tasks = tasks;
	}

	public void setTimeStamp(Date timeStamp) {
		TimeStamp = DateUtils.formatIso(timeStamp);
	}

	public void setUserId(long userId) {
		UserId = userId;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public void setWeeklyWork(String weeklyWork) {
		WeeklyWork = weeklyWork;
	}

	// Shows only Status and UserName; the other fields stay out of log output.
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Status: ");
		builder.append(Status);
		builder.append(" UserName: ");
		builder.append(UserName);
		return builder.toString();
	}
}
