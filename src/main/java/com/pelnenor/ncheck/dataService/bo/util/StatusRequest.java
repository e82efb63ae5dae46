/*
 * Describes the client in a StatusRequest element of the NCheck.Core.Model namespace: code, id,
 * type, customer id, session id and a timestamp, written in that order. The timestamp is stored as
 * text produced by DateUtils.formatIso, so the serializer writes a string, and the accessors
 * convert to and from Date through DateUtils.
 */
package com.pelnenor.ncheck.dataService.bo.util;

import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "StatusRequest")
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = { "ClientCode", "ClientId", "ClientType", "CustomerId",
		"SessionId", "TimeStamp" })
public class StatusRequest {

	@Namespace(reference = "NCheck.Core.Model")
	@Element(required = false)
	private String ClientCode;

	@Namespace(reference = "NCheck.Core.Model")
	@Element(required = false)
	private String ClientId;

	// ClientType and CustomerId are primitives, so an absent element leaves them at 0.
	@Namespace(reference = "NCheck.Core.Model")
	@Element(required = false)
	private int ClientType;

	@Namespace(reference = "NCheck.Core.Model")
	@Element(required = false)
	private long CustomerId;

	@Namespace(reference = "NCheck.Core.Model")
	@Element(required = false)
	private String SessionId;

	@Namespace(reference = "NCheck.Core.Model")
	@Element(required = false)
	private String TimeStamp;

	public String getClientCode() {
		return ClientCode;
	}

	public final String getClientId() {
		return ClientId;
	}

	public int getClientType() {
		return ClientType;
	}

	public final long getCustomerId() {
		return CustomerId;
	}

	public final String getSessionId() {
		return SessionId;
	}

	// Converts the stored text on each call rather than caching a Date.
	public final Date getTimeStamp() {
		return DateUtils.parseIsoDateTime(TimeStamp);
	}

	public void setClientCode(String clientCode) {
		ClientCode = clientCode;
	}

	public final void setClientId(String clientId) {
		ClientId = clientId;
	}

	public void setClientType(int clientType) {
		ClientType = clientType;
	}

	public final void setCustomerId(long customerId) {
		CustomerId = customerId;
	}

	public final void setSessionId(String sessionId) {
		SessionId = sessionId;
	}

	// Formats immediately, so the field holds text and later changes to the passed Date are not
	// seen.
	public final void setTimeStamp(Date timeStamp) {
		TimeStamp = DateUtils.formatIso(timeStamp);
	}

}
