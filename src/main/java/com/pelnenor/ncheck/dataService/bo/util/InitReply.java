/*
 * Reply read from an InitReply element in the NCheck.Core.Model namespace: a heartbeat interval
 * kept as text, a session id and a status. Elements are written in the order HeartBeatInterval,
 * SessionId, Status, and any missing one stays null.
 */
package com.pelnenor.ncheck.dataService.bo.util;

import com.pelnenor.ncheck.logging.AppLogger;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "InitReply")
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = { "HeartBeatInterval", "SessionId", "Status" })
public class InitReply {

	private static final String LOG_TAG = InitReply.class.getSimpleName();
	// Milliseconds returned by getHeartBeatIntervalInMillisecond.
	private static final int DEFAULT_INTERVAL = 7000;

	@Namespace(reference = "NCheck.Core.Model")
	@Element(required = false)
	private String HeartBeatInterval;

	@Namespace(reference = "NCheck.Core.Model")
	@Element(required = false)
	private String SessionId;

	@Namespace(reference = "NCheck.Core.Model")
	@Element(required = false)
	private InitReplyStatus Status;

	public final String getHeartBeatInterval() {
		return HeartBeatInterval;
	}

	// Logs the received text but does not parse it; the result is always DEFAULT_INTERVAL, 7000
	// milliseconds, whatever the reply held.
	public final long getHeartBeatIntervalInMillisecond() {
		AppLogger.logInfo(LOG_TAG, "Heart beat interval" + HeartBeatInterval);
		return DEFAULT_INTERVAL;
	}

	public final String getSessionId() {
		return SessionId;
	}

	public final InitReplyStatus getStatus() {
		return Status;
	}

	public final void setHeartBeatInterval(String heartBeatInterval) {
		HeartBeatInterval = heartBeatInterval;
	}

	public final void setSessionId(String sessionId) {
		SessionId = sessionId;
	}

	public final void setStatus(InitReplyStatus status) {
		Status = status;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("HeartBeatInterval ");
		// Unlike the getter above, the interval is printed after passing through
		// TimeSpanConvert.timeInSec rather than as raw text.
		sb.append(TimeSpanConvert.timeInSec(HeartBeatInterval));
		sb.append("  SessionId: ");
		sb.append(SessionId);
		sb.append(" Status: ");
		sb.append(Status);
		return sb.toString();
	}

}
