package com.pelnenor.ncheck.dataService.bo;

import com.pelnenor.ncheck.dataService.bo.common.EventExecutionPolicy;
import com.pelnenor.ncheck.dataService.bo.common.OccurrenceType;
import com.pelnenor.ncheck.dataService.bo.internal.NCheckCustomerwiseEntity;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "Task", strict = false)
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = {"SystemId", "CreatedDate", "DefaultUserGroupId", "Description", "Editable", "EnableOT", "EventPolicy",
    "IsAttanedantEnabled", "LongField1", "LongField2", "LongField3", "LongField4", "LongField5", "ModifiedDate", "OTEndInSeconds",
    "OTStartInSeconds", "Occurrence", "RestrictedIn", "RestrictedInEndInSeconds", "RestrictedInStartInSeconds", "RestrictedOut",
    "RestrictedOutEndInSeconds", "RestrictedOutStartInSeconds", "SpanTimeSeconds", "StartTimeSeconds", "StringField1", "StringField2",
    "StringField3", "StringField4", "StringField5", "TaskId", "WorkTmeInSeconds"})
public class Task extends NCheckCustomerwiseEntity {

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String CreatedDate;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long DefaultUserGroupId;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Description;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private boolean Editable;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private boolean EnableOT;
	private Date EndTimeForNow;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private EventExecutionPolicy EventPolicy;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private boolean IsAttanedantEnabled;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long LongField1;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long LongField2;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long LongField3;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long LongField4;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long LongField5;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String ModifiedDate;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long OTEndInSeconds;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long OTStartInSeconds;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private OccurrenceType Occurrence;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	public boolean RestrictedIn;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long RestrictedInEndInSeconds;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long RestrictedInStartInSeconds;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private boolean RestrictedOut;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long RestrictedOutEndInSeconds;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long RestrictedOutStartInSeconds;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long SpanTimeSeconds;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long StartTimeSeconds;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String StringField1;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String StringField2;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String StringField3;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String StringField4;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String StringField5;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long TaskId;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long WorkTmeInSeconds;

	// Tells whether date falls inside the task's window starting on date's day or the day before
	// and, for a restricted event, inside its in or out sub-window. The window starts
	// StartTimeSeconds after local midnight of that day and lasts SpanTimeSeconds. It is half-open: with start 28800 and span 32400
	// (08:00 to 17:00), a date at exactly 17:00 is outside. Offsets are cast to int before use.
	public boolean IsInsideInstance(Date date, Event event) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// When date is before that day's start, the previous day's window is used, so a window that
		// runs past midnight also matches after it. With start 79200 and span 14400 (22:00 to 02:00),
		// a date at 01:00 is checked against the previous day's 22:00 window.
		c.add(Calendar.SECOND, (int) StartTimeSeconds);
		if (date.getTime() < c.getTimeInMillis()) {
			c.add(Calendar.DAY_OF_MONTH, -1);
		}
		Date st = c.getTime();
		c.add(Calendar.SECOND, (int) SpanTimeSeconds);
		Date et = c.getTime();
		if (date.getTime() >= st.getTime() && date.getTime() < et.getTime()) {
			// event id 1 is checked against the "in" restriction, 2 against the "out" restriction
			if (!RestrictedIn && event.getEventId() == 1L) {
				return true;
			} else if (!isRestrictedOut() && event.getEventId() == 2L) {
				return true;
			} else {
				// Reached only when the event's direction is restricted or the id is neither 1 nor
				// 2. Any other id throws AssertionError here, but only when date is inside the
				// main window; outside it the method returns false.
				if (event.getEventId() == 1L) {
					c.setTime(date);
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MILLISECOND, 0);
					c.add(Calendar.SECOND, (int) RestrictedInStartInSeconds);
					st = c.getTime();
					// The "end" value is added after the start, so it acts as a length, not a time
					// of day. Start 36000 with end 3600 gives 10:00 to 11:00.
					c.add(Calendar.SECOND, (int) getRestrictedInEndInSeconds());
					et = c.getTime();

					if (date.getTime() >= st.getTime() && date.getTime() < et.getTime()) {
						return true;
					}
				} else if (event.getEventId() == 2L) {
					c.setTime(date);
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MILLISECOND, 0);
					c.add(Calendar.SECOND, (int) getRestrictedOutStartInSeconds());
					st = c.getTime();
					// As in the "in" case, RestrictedOutEndInSeconds is a duration counted from
					// the out start.
					c.add(Calendar.SECOND, (int) getRestrictedOutEndInSeconds());
					et = c.getTime();

					if (date.getTime() >= st.getTime() && date.getTime() < et.getTime()) {
						return true;
					}
				} else {
					throw new java.lang.AssertionError("Invalid case");
				}

			}
		}
		return false;

	}

	// Identity is TaskId alone, so two tasks with the same id and different content are equal.
	// hashCode uses the same id, which keeps both consistent for hash-based collections.
	@Override
	public boolean equals(Object o) {
		boolean isSame = false;

		if (o != null && o instanceof Task) {
			isSame = this.getTaskId() == ((Task) o).getTaskId();
		}

		return isSame;
	}

	/**
	 * Returns the created on date
	 * 
	 * @return
	 */
	public Date getCreatedDate() {
		// Kept as an ISO string for XML; every call parses it again through DateUtils.
		return DateUtils.parseIsoDateTime(this.CreatedDate);
	}

	/**
	 * DefaultUserGroupId
	 * 
	 * @return
	 */
	public final long getDefaultUserGroupId() {
		return DefaultUserGroupId;
	}

	/**
	 * Description of the Task.
	 * 
	 * @return
	 */
	public final String getDescription() {
		return Description;
	}

	// Uses today's local midnight from the current clock on every call, not a stored value.
	// Example: start 79200 plus span 14400 is 93600 seconds, which lands at 02:00 tomorrow.
	public Date getEndTimeForNow() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
	
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// The sum is taken as a long and then cast, so it must stay within int range.
		c.add(Calendar.SECOND, (int) (StartTimeSeconds + SpanTimeSeconds));
		
		return c.getTime();
	}

	/**
	 * Returns the event execution policy of this task.
	 * 
	 * @return EventExecutionPolicy
	 */
	public final EventExecutionPolicy getEventPolicy() {
		return EventPolicy;
	}

	/**
	 * @return the longField1
	 */
	public final long getLongField1() {
		return LongField1;
	}

	/**
	 * @return the longField2
	 */
	public final long getLongField2() {
		return LongField2;
	}

	/**
	 * @return the longField3
	 */
	public final long getLongField3() {
		return LongField3;
	}

	/**
	 * @return the longField4
	 */
	public final long getLongField4() {
		return LongField4;
	}

	/**
	 * @return the longField5
	 */
	public final long getLongField5() {
		return LongField5;
	}

	/**
	 * Returns the modified on date
	 * 
	 * @return
	 */
	public Date getModifiedDate() {
		return DateUtils.parseIsoDateTime(this.ModifiedDate);
	}

	public long getOTEndInSeconds() {
		return OTEndInSeconds;
	}

	public long getOTStartInSeconds() {
		return OTStartInSeconds;
	}

	/**
	 * Recurrence of this instance.
	 * 
	 * @return
	 */
	public final OccurrenceType getOccurrence() {
		return Occurrence;
	}

	/**
	 * @return the RestrictedInEndInSeconds
	 */
	public long getRestrictedInEndInSeconds() {
		return RestrictedInEndInSeconds;
	}

	/**
	 * @return the RestrictedInStartInSeconds
	 */
	public long getRestrictedInStartInSeconds() {
		return RestrictedInStartInSeconds;
	}

	/**
	 * @return the restrictedOutEndInSeconds
	 */
	public long getRestrictedOutEndInSeconds() {
		return RestrictedOutEndInSeconds;
	}

	/**
	 * @return the restrictedOutStartInSeconds
	 */
	public long getRestrictedOutStartInSeconds() {
		return RestrictedOutStartInSeconds;
	}

	/**
	 * Returns the length of the task's time span in seconds, counted from its start time.
	 * 
	 * @return
	 */
	public long getSpanTimeSeconds() {
		return SpanTimeSeconds;
	}

	/**
	 * Returns the start time in seconds after midnight.
	 * 
	 * @return
	 */
	public long getStartTimeSeconds() {
		return StartTimeSeconds;
	}

	/**
	 * @return the stringField1
	 */
	public final String getStringField1() {
		return StringField1;
	}

	/**
	 * @return the stringField2
	 */
	public final String getStringField2() {
		return StringField2;
	}

	/**
	 * @return the stringField3
	 */
	public final String getStringField3() {
		return StringField3;
	}

	/**
	 * @return the stringField4
	 */
	public final String getStringField4() {
		return StringField4;
	}

	/**
	 * @return the stringField5
	 */
	public final String getStringField5() {
		return StringField5;
	}

	/**
	 * Returns the task id
	 * 
	 * @return
	 */
	public final long getTaskId() {
		return TaskId;
	}

	public long getWorkTmeInSeconds() {
		return WorkTmeInSeconds;
	}

	// The cast keeps only the low 32 bits of the id. Ids that differ only above those bits share a
	// hash but still compare unequal.
	@Override
	public int hashCode() {
		return (int) this.TaskId;
	}

	/**
	 * @return the isAttanedantEnabled
	 */
	public boolean isAttanedantEnabled() {
		return IsAttanedantEnabled;
	}

	/**
	 * Returns whether the task is editable.
	 * 
	 * @return
	 */
	public final boolean isEditable() {
		return Editable;
	}

	/**
	 * @return the enableOT
	 */
	public boolean isEnableOT() {
		return EnableOT;
	}

	/**
	 * Named as in the server.
	 * 
	 * @return
	 */
	public final boolean isIsAttanedantEnabled() {
		// Reads the same field as isAttanedantEnabled(); both names return one value.
		return IsAttanedantEnabled;
	}

	/**
	 * 
	 * @return the restrictedIn
	 */
	public boolean isRestrictedIn() {
		return RestrictedIn;
	}

	/**
	 * @return the restrictedOut
	 */
	public boolean isRestrictedOut() {
		return RestrictedOut;
	}

	public void setCreatedDate(Date createdDate) {
		this.CreatedDate = DateUtils.formatIso(createdDate);
	}

	/**
	 * DefaultUserGroupId
	 * 
	 * @param defaultUserGroupId
	 *            the defaultUserGroupId to set
	 */
	public final void setDefaultUserGroupId(long defaultUserGroupId) {
		DefaultUserGroupId = defaultUserGroupId;
	}

	/**
	 * Description of this instance
	 * 
	 * @param description
	 */
	public final void setDescription(String description) {
		Description = description;
	}

	/**
	 * Editable
	 * 
	 * @param editable
	 *            the editable to set
	 */
	public final void setEditable(boolean editable) {
		Editable = editable;
	}

	/**
	 * @param enableOT
	 *            the enableOT to set
	 */
	public void setEnableOT(boolean enableOT) {
		EnableOT = enableOT;
	}

	/**
	 * 
	 * @param eventPolicy
	 */
	public final void setEventPolicy(EventExecutionPolicy eventPolicy) {
		EventPolicy = eventPolicy;
	}

	/**
	 * 
	 * @param isAttanedantEnabled
	 */
	public final void setIsAttanedantEnabled(boolean isAttanedantEnabled) {
		this.IsAttanedantEnabled =isAttanedantEnabled;
	}

	/**
	 * @param longField1
	 *            the longField1 to set
	 */
	public final void setLongField1(long longField1) {
		LongField1 = longField1;
	}

	/**
	 * @param longField2
	 *            the longField2 to set
	 */
	public final void setLongField2(long longField2) {
		LongField2 = longField2;
	}

	/**
	 * @param longField3
	 *            the longField3 to set
	 */
	public final void setLongField3(long longField3) {
		LongField3 = longField3;
	}

	/**
	 * @param longField4
	 *            the longField4 to set
	 */
	public final void setLongField4(long longField4) {
		LongField4 = longField4;
	}

	/**
	 * @param longField5
	 *            the longField5 to set
	 */
	public final void setLongField5(long longField5) {
		LongField5 = longField5;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.ModifiedDate = DateUtils.formatIso(modifiedDate);
	}

	public void setOTEndInSeconds(long otEndInSeconds) {
		OTEndInSeconds = otEndInSeconds;
	}

	public void setOTStartInSeconds(long otStartInSeconds) {
		OTStartInSeconds = otStartInSeconds;
	}

	/**
	 * 
	 * @param occurrence
	 */
	public final void setOccurrence(OccurrenceType occurrence) {
		Occurrence = occurrence;
	}

	/**
	 * @param restrictedIn
	 *            the restrictedIn to set
	 */
	public void setRestrictedIn(boolean restrictedIn) {
		RestrictedIn = restrictedIn;
	}

	/**
	 * @param restrictedInEndInSeconds
	 *            the restrictedInEndInSeconds to set
	 */
	public void setRestrictedInEndInSeconds(long restrictedInEndInSeconds) {
		RestrictedInEndInSeconds = restrictedInEndInSeconds;
	}

	/**
	 * @param restrictedInStartInSeconds
	 *            the restrictedInStartInSeconds to set
	 */
	public void setRestrictedInStartInSeconds(long restrictedInStartInSeconds) {
		RestrictedInStartInSeconds = restrictedInStartInSeconds;
	}

	/**
	 * @param restrictedOut
	 *            the restrictedOut to set
	 */
	public void setRestrictedOut(boolean restrictedOut) {
		RestrictedOut = restrictedOut;
	}

	/**
	 * @param restrictedOutEndInSeconds
	 *            the restrictedOutEndInSeconds to set
	 */
	public void setRestrictedOutEndInSeconds(long restrictedOutEndInSeconds) {
		RestrictedOutEndInSeconds = restrictedOutEndInSeconds;
	}

	/**
	 * @param restrictedOutStartInSeconds
	 *            the restrictedOutStartInSeconds to set
	 */
	public void setRestrictedOutStartInSeconds(long restrictedOutStartInSeconds) {
		RestrictedOutStartInSeconds = restrictedOutStartInSeconds;
	}

	/**
	 * 
	 * @param spanTimeSeconds
	 */
	public void setSpanTimeSeconds(long spanTimeSeconds) {
		SpanTimeSeconds = spanTimeSeconds;
	}

	/**
	 * 
	 * @param startTimeSeconds
	 */
	public void setStartTimeSeconds(long startTimeSeconds) {
		StartTimeSeconds = startTimeSeconds;
	}

	/**
	 * @param stringField1
	 *            the stringField1 to set
	 */
	public final void setStringField1(String stringField1) {
		StringField1 = stringField1;
	}

	/**
	 * @param stringField2
	 *            the stringField2 to set
	 */
	public final void setStringField2(String stringField2) {
		StringField2 = stringField2;
	}

	/**
	 * @param stringField3
	 *            the stringField3 to set
	 */
	public final void setStringField3(String stringField3) {
		StringField3 = stringField3;
	}

	/**
	 * @param stringField4
	 *            the stringField4 to set
	 */
	public final void setStringField4(String stringField4) {
		StringField4 = stringField4;
	}

	/**
	 * @param stringField5
	 *            the stringField5 to set
	 */
	public final void setStringField5(String stringField5) {
		StringField5 = stringField5;
	}

	public final void setTaskId(long taskId) {
		TaskId = taskId;
	}

	// Copies every XML-bound field declared in Task from t; fields of the base class are not
	// touched. The created and modified dates are re-parsed and re-formatted, so they are stored
	// in formatIso form.
	protected void setValuse(Task t) {
		TaskId = t.getTaskId();
		Description = t.getDescription();
		StartTimeSeconds = t.getStartTimeSeconds();
		SpanTimeSeconds = t.getSpanTimeSeconds();
		Occurrence = t.getOccurrence();
		EventPolicy = t.getEventPolicy();
		Editable = t.isEditable();
		setCreatedDate(t.getCreatedDate());
		setModifiedDate(t.getModifiedDate());
		DefaultUserGroupId = t.getDefaultUserGroupId();
		IsAttanedantEnabled = t.isAttanedantEnabled();
		WorkTmeInSeconds = t.getWorkTmeInSeconds();
		EnableOT = t.isEnableOT();
		OTStartInSeconds = t.getOTStartInSeconds();
		OTEndInSeconds = t.getOTEndInSeconds();
		RestrictedIn = t.isRestrictedIn();
		RestrictedInStartInSeconds = t.getRestrictedInStartInSeconds();
		setRestrictedInEndInSeconds(t.getRestrictedInEndInSeconds());
		setRestrictedOut(t.isRestrictedOut());
		setRestrictedOutStartInSeconds(t.getRestrictedOutStartInSeconds());
		setRestrictedOutEndInSeconds(t.getRestrictedOutEndInSeconds());

		StringField1 = t.getStringField1();
		StringField2 = t.getStringField2();
		StringField3 = t.getStringField3();
		StringField4 = t.getStringField4();
		StringField5 = t.getStringField5();
		LongField1 = t.getLongField1();
		LongField2 = t.getLongField2();
		LongField3 = t.getLongField3();
		LongField4 = t.getLongField4();
		LongField5 = t.getLongField5();
	}

	public void setWorkTmeInSeconds(long workTmeInSeconds) {
		this.WorkTmeInSeconds = workTmeInSeconds;
	}

	// Seconds from date's time of day until the task end (start plus span). Start 28800 with span
	// 32400 ends at 61200: at 16:00 (57600) the result is 3600. After the end it wraps to the next
	// day: at 18:00 (64800), -3600 + 86400 = 82800. An end past midnight such as 93600 gives 10800
	// at 23:00 with no wrap.
	public long timeForCheckOutInSeconds(Date date) {
		long d = (StartTimeSeconds + SpanTimeSeconds) - DateUtils.secondsSinceMidnight(date);
		//date is next day
		if (d < 0) {
			d += 86400;
		}
		return d;
	}

	@Override
	public String toString() {
		// Returns null when no description is set.
		return Description;
	}

}
