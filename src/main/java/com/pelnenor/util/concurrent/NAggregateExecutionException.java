/*
 * Adds a numeric status code to AggregateExecutionException, which holds the message and the group
 * of causes; getCode returns the code exactly as it was passed to the constructor.
 */
package com.pelnenor.util.concurrent;

import com.pelnenor.lang.NThrowable;

import java.util.Collection;

public class NAggregateExecutionException extends AggregateExecutionException implements NThrowable {

	private static final long serialVersionUID = 1L;

	private final int code;

	public NAggregateExecutionException(int code, String message, String details, Collection<? extends Throwable> causes) {
		super(message, causes);
		this.code = code;
	}

	@Override
	public int getCode() {
		return code;
	}
}
