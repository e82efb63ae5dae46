package com.jalvarel.fingerprint.NXTSensor;

/**
 * This class represents a basic exception of the sensor API.
 */
public class NXTException extends Exception {

	/**
	 * Checked exception: callers must catch or declare it. The fixed ID keeps its serialized form
	 * stable when the class changes.
	 */
	private static final long serialVersionUID = -6275484941738227988L;

	/**
	 * Creates a generic exception
	 */
	public NXTException() {
		super();
	}

	/**
	 * Creates an exception with a custom message.
	 * @param message - The message that will describe the exception
	 */
	public NXTException(String message) {
		super(message);
	}
}
