/*
 * Event carrying its source object and the throwable being reported, for ErrorSuppressedListener.
 */
package com.pelnenor.lang.event;

import java.util.EventObject;

public class ErrorSuppressedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Throwable error;

	public ErrorSuppressedEvent(Object source, Throwable error) {
		super(source);
		this.error = error;
	}

	public Throwable getError() {
		return error;
	}
}
