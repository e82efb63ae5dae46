/*
 * Unchecked base exception carrying the native error code reported by getCode. Callers can catch
 * it as a RuntimeException and still read the code through NThrowable.
 */
package com.pelnenor.lang;

/**
 * Base of the SDK's own unchecked exceptions: keeps the native error code; details are not kept.
 */
public class PelnenorExceptionBase extends RuntimeException implements NThrowable {

	private static final long serialVersionUID = 1L;

	private final int code;

	protected PelnenorExceptionBase(int code, String message, String details, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	@Override
	public int getCode() {
		return code;
	}
}
