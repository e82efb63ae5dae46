/*
 * Holds one event log record as a Simple XML bean in the NCheck.Core.Model namespace. OfflineId,
 * TimeStamp and UserId are required elements. Alt, Lat, Lon and the IdData list may be absent when
 * reading and are left out when null on writing. The timestamp is kept as ISO text and converted
 * through DateUtils in its accessors, so callers work with Date objects.
 */
package com.pelnenor.ncheck.dataService.bo;

import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "OfflineEventLogData", strict = false)
@Order(elements = { "Alt", "IdData", "Lat", "Lon", "OfflineId", "TimeStamp", "UserId" })
@Namespace(reference = "NCheck.Core.Model")
public class OfflineEventLogData {

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Alt;
	// With inline=false the pairs are wrapped in one IdData element instead of being written as
	// repeated sibling elements.
	@ElementList(type = IdentificationTypeValuePair.class, inline = false, required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private List<IdentificationTypeValuePair> IdData;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Lat;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Lon;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private long OfflineId;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private String TimeStamp;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private long UserId;

	public String getAlt() {
		return Alt;
	}

	public List<IdentificationTypeValuePair> getIdData() {
		return IdData;
	}

	public String getLat() {
		return Lat;
	}

	public String getLon() {
		return Lon;
	}

	public long getOfflineId() {
		return OfflineId;
	}

	// Returns null when no timestamp was read or set, without calling the parser.
	public Date getTimeStamp() {
		return TimeStamp != null ? DateUtils.parseIsoDateTime(TimeStamp) : null;
	}

	public long getUserId() {
		return UserId;
	}

	public void setAlt(String alt) {
		Alt = alt;
	}

	public void setIdData(List<IdentificationTypeValuePair> idData) {
		IdData = idData;
	}

	public void setLat(String lat) {
		Lat = lat;
	}

	public void setLon(String lon) {
		Lon = lon;
	}

	public void setOfflineId(long offlineId) {
		OfflineId = offlineId;
	}

	public void setTimeStamp(Date _timeStamp) {
		TimeStamp = DateUtils.formatIso(_timeStamp);
	}

	public void setUserId(long userId) {
		UserId = userId;
	}

	@Override
	public String toString() {
		// Prints the stored ISO string, not a parsed Date.
		return "User: " + UserId + "\nTimestamp: " + TimeStamp + "\n" + Lat + ", " + Lon + ", " + Alt;
	}

}
