/*
 * End-of-stream exception carrying a native error code, which NError.getCode reads through
 * NThrowable before its EOFException check.
 */
package com.pelnenor.io;

import com.pelnenor.lang.NThrowable;

import java.io.EOFException;

public class NEOFException extends EOFException implements NThrowable {

	private static final long serialVersionUID = 1L;

	private final int code;

	public NEOFException(int code, String message, String details, Throwable cause) {
		super(message);
		this.code = code;
		initCause(cause);
	}

	@Override
	public int getCode() {
		return code;
	}
}
