/*
 * Links a Task to a UserGroup and holds the weekdays on which that pairing applies, mapped to and
 * from XML by Simple XML annotations. The weekdays are stored as a comma-separated string of
 * indices 0 to 6. getShedule parses that string into seven Booleans. IsDayPermitted and
 * isSheduleAvailable read the result, and the array overload of setSheduleString writes it back in
 * the same format.
 */
package com.pelnenor.ncheck.dataService.bo;

import com.pelnenor.ncheck.logging.AppLogger;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "TaskToUserGroupShedule", strict = false)
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = {"End", "SheduleFlag", "SheduleString", "Start", "Task", "TimeRestricted", "UserGroup"})
public class TaskToUserGroupShedule {

	private static final String LOG_TAG = TaskToUserGroupShedule.class.getSimpleName();
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	public String End;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long SheduleFlag;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String SheduleString;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	public String Start;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private Task Task;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	public boolean TimeRestricted = false;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private UserGroup UserGroup;

	// Private Methods ********************************

	private boolean IsDayEqual(int i) {
		// A null or empty string counts as no day permitted, so getShedule is not reached for
		// these cases.
		if (SheduleString == null || SheduleString.length() == 0) {
			return false;
		} else {
			Boolean[] days = getShedule();
			// i comes from Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday), so it
			// is shifted to the array index 0 to 6.
			return days[i - 1];
		}
	}

	// Public Methods **************************************

	public boolean IsDayPermitted(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		return IsDayEqual(c.get(Calendar.DAY_OF_WEEK));
	}

	@Override
	public boolean equals(Object o) {
		boolean isSame = false;

		if (o != null && o instanceof TaskToUserGroupShedule) {
			TaskToUserGroupShedule utu = (TaskToUserGroupShedule) o;

			// When either object lacks a task or a user group, the result stays false, even when
			// an object is compared with itself.
			if (utu.getTask() != null && utu.getUserGroup() != null && getTask() != null && getUserGroup() != null) {

				if (utu.getTask().getTaskId() == this.getTask().getTaskId() && utu.getUserGroup().getUserGroupId() == this.getUserGroup().getUserGroupId()) {
					isSame = true;
				}
			}
		}

		return isSame;
	}

	public String getEnd() {
		return End;
	}

	public Boolean[] getShedule() {
		// A new array is built on each call, so changing it does not alter SheduleString.
		Boolean[] sheduleBool = new Boolean[7];
		sheduleBool[0] = false;
		sheduleBool[1] = false;
		sheduleBool[2] = false;
		sheduleBool[3] = false;
		sheduleBool[4] = false;
		sheduleBool[5] = false;
		sheduleBool[6] = false;

		if (getSheduleString() != null) {
			String[] listShedule = SheduleString.split(",");
			for (String s : listShedule) {
				try {
					// Each piece is used directly as an index, so "1,5" sets indexes 1 and 5,
					// which are Monday and Friday.
					sheduleBool[Integer.valueOf(s)] = true;
				} catch (NumberFormatException e) {
					// A piece that is not a number is logged and skipped, and parsing goes on with
					// the next piece. An empty string gives one empty piece and takes this path.
					AppLogger.logInfo(LOG_TAG, "getShedule failed! SheduleString: " + SheduleString + e.toString());
				}
			}
		}
		return sheduleBool;
	}

	public long getSheduleFlag() {
		return SheduleFlag;
	}

	public String getSheduleString() {
		return SheduleString;
	}

	public String getStart() {
		return Start;
	}

	public Task getTask() {
		return Task;
	}

	public UserGroup getUserGroup() {
		return UserGroup;
	}

	public boolean isSheduleAvailable() {
		// True when at least one weekday was parsed as set.
		return Arrays.asList(getShedule()).contains(Boolean.TRUE);
	}

	/**
	 * @return the timeRestricted
	 */
	public boolean isTimeRestricted() {
		return TimeRestricted;
	}

	public void setEnd(String end) {
		End = end;
	}

	public void setSheduleFlag(long sheduleFlag) {
		SheduleFlag = sheduleFlag;
	}

	public void setSheduleString(String sheduleString) {
		SheduleString = sheduleString;
	}

	public void setSheduleString(Boolean[] days) {
		String str = "";
		boolean first = true;
		// The indices of true entries are written in ascending order, so {true, false, true,
		// false, false, false, false} gives "0,2", which getShedule reads back unchanged.
		for (int i = 0; i < days.length; i++) {
			if (days[i]) {
				if (first) {
					str += String.valueOf(i);
					first = false;
				} else {
					str += "," + String.valueOf(i);
				}
			}
		}
		SheduleString = str;
	}

	public void setStart(String start) {
		Start = start;
	}

	/**
	 * @param task
	 *            the task to set
	 */
	public void setTask(Task task) {
		Task = task;
	}

	/**
	 * @param timeRestricted
	 *            the timeRestricted to set
	 */
	public void setTimeRestricted(boolean timeRestricted) {
		TimeRestricted = timeRestricted;
	}

	/**
	 * @param userGroup
	 *            the userGroup to set
	 */
	public void setUserGroup(UserGroup userGroup) {
		UserGroup = userGroup;
	}
}
