package com.pelnenor.devices.fscanners.quatanex;

public class QuataNexException extends Exception {
	private static final long serialVersionUID = 1L;

	private String mMessage;

	/**
	 * The message is kept here rather than passed to the superclass, so getMessage builds the
	 * text.
	 */
	QuataNexException(String message) {
		mMessage = message;
	}

	@Override
	public String getMessage() {
		// Prefixes the SDK status name, e.g. "QuataNex error occured " followed by the name.
		return String.format("QuataNex error occured %s", mMessage);
	}
}
