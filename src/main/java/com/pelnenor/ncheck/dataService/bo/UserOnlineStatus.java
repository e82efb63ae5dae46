/*
 * Maps a user's online flag and timestamps from XML in the NCheck.Core.Model namespace, with every
 * element required. The natural order sorts by LastModifiedDate, newest first. Equality depends on
 * UserId alone, and both dates are stored as ISO text and converted through DateUtils.
 */
package com.pelnenor.ncheck.dataService.bo;

import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Namespace(reference = "NCheck.Core.Model")
@Root(name = "UserOnlineStatus", strict = false)
@Order(elements = { "LastModifiedDate", "LastTimeStamp", "Online", "UserId" })
public class UserOnlineStatus implements Comparable<UserOnlineStatus> {
	@Element
	 @Namespace(reference = "NCheck.Core.Model")
	private String LastModifiedDate;
	 @Element
	 @Namespace(reference = "NCheck.Core.Model")
	private String LastTimeStamp;
	 @Element
	 @Namespace(reference = "NCheck.Core.Model")
	private boolean Online;
	 @Element
	 @Namespace(reference = "NCheck.Core.Model")
	private long UserId;
	    // Private; it exists only so compareTo can order instances by this date.
	    private Date getLastModifiedDate() {
	        return DateUtils.parseIsoDateTime(LastModifiedDate);
	    }

	    private long getUserId() {
	        return UserId;
	    }

	    // Sorts newest first by comparing the other date against this one: if this status was
	    // modified at 10:05 and the other at 10:00, date2.compareTo(date1) is negative, so this
	    // one comes first.
	    @Override
	    public int compareTo(UserOnlineStatus another) {
	        Date date1 = getLastModifiedDate();
	        Date date2 = another.getLastModifiedDate();
	        return date2.compareTo(date1);
	    }

	    @Override
	    public boolean equals(Object o) {
	        // Equality uses only UserId, while compareTo uses the modified date, so two unequal
	        // statuses can still compare as 0.
	        return o != null && o instanceof UserOnlineStatus && ((UserOnlineStatus) o).getUserId() == getUserId();
	    }

	    public Date getLastTimeStamp() {
	        return DateUtils.parseIsoDateTime(LastTimeStamp);
	    }

	    public boolean isOnline() {
	        return Online;
	    }

	    // Converts the Date to ISO text; compareTo later parses it back to order instances.
	    public void setLastModifiedDate(Date lastModifiedDate) {
	        this.LastModifiedDate = DateUtils.formatIso(lastModifiedDate);
	    }

	    public void setLastTimeStamp(Date lastTimeStamp) {
	        this.LastTimeStamp = DateUtils.formatIso(lastTimeStamp);
	    }

	    public void setOnline(boolean online) {
	        this.Online = online;
	    }

	    public void setUserId(long userId) {
	        this.UserId = userId;
	    }
}
