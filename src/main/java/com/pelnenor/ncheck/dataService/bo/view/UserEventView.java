/*
 * Groups a user's id and name with a list of first-and-last event records, for XML exchange
 * through Simple. All three elements are optional on reading, and Order writes the event list
 * first. The accessors are final, so subclasses cannot change how these fields are read or set.
 */
package com.pelnenor.ncheck.dataService.bo.view;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "UserEventView", strict = false)
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = {"EventLogs", "UserId", "UserName"})
public class UserEventView {

    @ElementList(inline = false, required = false, type = EventLogViewWithFirstAndMatchingLastEvents.class)
    @Namespace(reference = "NCheck.Core.Model")
    private List<EventLogViewWithFirstAndMatchingLastEvents> EventLogs;
    @Element(name = "UserId", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long UserId;
    @Element(name = "UserName", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String UserName;

    public final List<EventLogViewWithFirstAndMatchingLastEvents> getEventLogs() {
        return this.EventLogs;
    }

    public final long getUserId() {
        return this.UserId;
    }

    public final String getUserName() {
        return this.UserName;
    }

    public final void setEventLogs(List<EventLogViewWithFirstAndMatchingLastEvents> EventLogs) {
        this.EventLogs = EventLogs;
    }

    public final void setUserId(long UserId) {
        this.UserId = UserId;
    }

    public final void setUserName(String UserName) {
        this.UserName = UserName;
    }

    // Calls toString on EventLogs directly, so the list must be set before this method runs. The
    // list's elements define no toString of their own, so they print in Object's default form.
    @Override
    public String toString() {
        return "UserName: " + this.UserName + " UserId: " + this.UserId + " EventLogs: " + this.EventLogs.toString();
    }

}
