/*
 * An exception that carries an external error code next to the base error code. Every constructor
 * without an error argument uses -90 as the base code.
 */
package com.pelnenor.lang;

public class ExternalException extends PelnenorExceptionBase implements NThrowable {

	private static final long serialVersionUID = 1L;

	private int externalError;

	public ExternalException() {
		this(-90, 0, null, null);
	}

	protected ExternalException(int error, int externalError, String extendedMessage, String details, Throwable cause) {
		// The message combines the extended message with an "ExternalError" entry holding the
		// external code as text; code 5, for example, is passed as "5".
		super(error, NError.getMessage(extendedMessage, "ExternalError", String.valueOf(externalError)), details, cause);
		this.externalError = externalError;
	}

	public ExternalException(int error, int externalError, String extendedMessage, Throwable cause) {
		this(error, externalError, extendedMessage, null, cause);
	}

	public ExternalException(int externalError, String extendedMessage) {
		this(-90, externalError, extendedMessage, null);
	}

	public ExternalException(String extendedMessage) {
		this(-90, 0, extendedMessage, null);
	}

	public ExternalException(String extendedMessage, Throwable cause) {
		this(-90, 0, extendedMessage, cause);
	}

	public final int getExternalError() {
		return externalError;
	}

	/**
	 * Returns only the message, without the class name that Throwable.toString would prepend.
	 */
	@Override
	public String toString() {
		return getMessage();
	}
}
