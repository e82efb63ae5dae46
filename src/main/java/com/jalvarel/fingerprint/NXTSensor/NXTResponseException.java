package com.jalvarel.fingerprint.NXTSensor;

/**
 * This class represents the exception for responses of commands that cannot be executed by the device.
 *
 */
public class NXTResponseException extends NXTException {

	/**
	 * Subclass of NXTException, so a catch of NXTException also handles it. The fixed ID keeps the
	 * serialized form stable.
	 */
	private static final long serialVersionUID = -3755484616053167338L;

	/**
	 * Creates a generic exception
	 */
	public NXTResponseException() {
		super();
	}

	/**
	 * Creates an exception with a custom message.
	 * @param message - The message that will describe the exception
	 */
	public NXTResponseException(String message) {
		super(message);
	}
}
