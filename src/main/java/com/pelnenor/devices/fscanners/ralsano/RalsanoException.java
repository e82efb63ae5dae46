/*
 * Carries either a numeric error code or a message from the scanner layer. getMessage prefers a
 * non-empty message and otherwise reports the code, which is 0 when the message constructor was
 * used.
 */
package com.pelnenor.devices.fscanners.ralsano;

public class RalsanoException extends Exception {

	private static final long serialVersionUID = 1L;
	private int mErrorCode;
	private String mMessage;

	public RalsanoException(int errorCode) {
		mErrorCode = errorCode;
	}

	public RalsanoException(String message) {
		mMessage = message;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	@Override
	public String getMessage() {
		if (mMessage != null && !mMessage.isEmpty()) {
			return String.format("Ralsano error occured : %s", mMessage);
		} else {
			return String.format("Unknown Ralsano error occured %d", mErrorCode);
		}
	}
}
