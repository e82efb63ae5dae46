/*
 * I/O exception carrying a native error code, which NError.getCode reads through NThrowable before
 * its IOException check.
 */
package com.pelnenor.io;

import com.pelnenor.lang.NThrowable;

import java.io.IOException;

public class NIOException extends IOException implements NThrowable {

	private static final long serialVersionUID = 1L;

	private final int code;

	public NIOException(int code, String message, String name, String details, Throwable cause) {
		super(message);
		this.code = code;
		initCause(cause);
	}

	@Override
	public int getCode() {
		return code;
	}
}
