/*
 * A timeout exception that carries a numeric code for NThrowable. TimeoutException has no
 * constructor that takes a cause, so the cause is attached afterwards with initCause.
 */
package com.pelnenor.util.concurrent;

import com.pelnenor.lang.NThrowable;

import java.util.concurrent.TimeoutException;

public class NTimeoutException extends TimeoutException implements NThrowable {

	private static final long serialVersionUID = 1L;

	private final int code;

	public NTimeoutException(int code, String message, String details, Throwable cause) {
		super(message);
		this.code = code;
		initCause(cause);
	}

	@Override
	public int getCode() {
		return code;
	}
}
