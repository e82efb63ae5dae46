/*
 * Maps one active user to and from XML through the Simple framework. It adds location
 * restrictions, the last event, the task, groups, shift names and the online flag to the inherited
 * User fields. The last log time is held as ISO text, so the serializer only moves strings, and
 * the Date accessors convert with DateUtils on each call. Views sort with the most recently
 * modified first through compareTo and are equal when their user ids match.
 */
package com.pelnenor.ncheck.dataService.bo.view;

import com.pelnenor.ncheck.dataService.bo.GeoLocation;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * strict = false lets reading skip XML elements that have no matching field, and the Order list
 * fixes the sequence in which elements are written.
 */
@Root(name = "ActiveUserView", strict = false)
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = {"SystemId", "AllRestrictedLocations", "CreatedDate", "CustomerId", "DisablePassword",
        "EmailAddress", "FirstName", "_isOnline", "LastEventDescrition", "LastEventId", "LastLogTime",
        "LastName", "LoginName", "LongField1", "LongField2", "LongField3", "LongField4",
        "LongField5", "ModifiedDate", "Photo", "Status", "StringField1", "StringField2", "StringField3",
        "StringField4", "StringField5", "TaskId", "UserGroupIds", "UserGroupNames", "_isOnline", "UserId"})
public class ActiveUserView extends User implements Comparable<ActiveUserView> {

    // <editor-fold defaultstate="collapsed" desc="Fields">
    @ElementList(inline = false, required = false, type = GeoLocation.class)
    @Namespace(reference = "NCheck.Core.Model")
    private List<GeoLocation> AllRestrictedLocations;
    @Element(name = "LastEventDescrition", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String LastEventDescrition;
    // Without required = false, LastEventId, LastLogTime, TaskId and _isOnline must appear in
    // incoming XML or reading fails; the other fields here may be absent.
    @Element(name = "LastEventId")
    @Namespace(reference = "NCheck.Core.Model")
    private long LastEventId;
    @Element(name = "LastLogTime")
    @Namespace(reference = "NCheck.Core.Model")
    private String LastLogTime;
    @ElementList(inline = false, name = "ShiftNames", type = String.class, required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private List<String> ShiftNames;
    @Element(name = "TaskId")
    @Namespace(reference = "NCheck.Core.Model")
    private long TaskId;
    // This field is public and has no accessors in this class, so callers read and write the list
    // directly; inline = false wraps the ids in one parent element.
    @ElementList(inline = false, required = false, type = Long.class)
    @Namespace(reference = "NCheck.Core.Model")
    public List<Long> UserGroupIds;
    @ElementList(inline = false, name = "UserGroupNames", type = String.class, required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private List<String> UserGroupNames;
    @Element(name = "_isOnline")
    @Namespace(reference = "NCheck.Core.Model")
    private boolean _isOnline;
    // </editor-fold>

    public ActiveUserView() {
        super();
    }

    // Sorts by modification time in descending order because the other view's date is compared to
    // this one's. Example: if this view was modified at 09:00 and the other at 10:00, the result
    // is positive, so this view sorts after the other. Both dates must be non-null, since
    // compareTo is called on the other view's date.
    @Override
    public int compareTo(ActiveUserView o) {
        Date thisDate = getModifiedDate();
        Date anotherDate = o.getModifiedDate();
        return anotherDate.compareTo(thisDate);
    }

    // Equality rests only on getUserId, so two views of the same user are equal even when every
    // other field differs.
    @Override
    public boolean equals(Object o) {
        return (o != null && o instanceof ActiveUserView && ((ActiveUserView) o).getUserId() == this.getUserId());
    }

    public List<GeoLocation> getAllRestrictedLocations() {
        return AllRestrictedLocations;
    }

    public long getLastEventId() {
        return LastEventId;
    }

    // Returns null for a missing or empty string instead of passing it to the parser; otherwise it
    // parses the stored ISO text again on every call.
    public Date getLastLogTime() {
        if (LastLogTime != null && LastLogTime.length() > 0) {
            return DateUtils.parseIsoDateTime(LastLogTime);
        } else {
            return null;
        }
    }

    public List<String> getShiftNames() {
        return ShiftNames;
    }

    public long getTaskId() {
        return TaskId;
    }

    public List<String> getUserGroupNames() {
        return UserGroupNames;
    }

    public boolean is_isOnline() {
        return _isOnline;
    }

    public void setAllRestrictedLocations(List<GeoLocation> AllRestrictedLocations) {
        this.AllRestrictedLocations = AllRestrictedLocations;
    }

    public void setIsOnline(boolean IsOnline) {
        this._isOnline = IsOnline;
    }

    public void setLastEventId(long LastEventId) {
        this.LastEventId = LastEventId;
    }

    // Stores the Date as text produced by DateUtils.formatIso, which getLastLogTime parses back
    // into a Date.
    public void setLastLogTime(Date LastLogTime) {
        this.LastLogTime = DateUtils.formatIso(LastLogTime);
    }

    public void setShiftNames(List<String> ShiftNames) {
        this.ShiftNames = ShiftNames;
    }

    public void setTaskId(long TaskId) {
        this.TaskId = TaskId;
    }

    public void setUserGroupNames(List<String> UserGroupNames) {
        this.UserGroupNames = UserGroupNames;
    }

    // Joins the first and last name with one space; through string concatenation, a null part
    // prints as "null".
    @Override
    public String toString() {
        return this.getFirstName() + " " + this.getLastName();
    }

}
