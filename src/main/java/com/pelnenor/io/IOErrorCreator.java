/*
 * Maps native error codes to io exception types, using the first inner error as the cause and
 * returning null for any other code.
 */
package com.pelnenor.io;

import com.pelnenor.lang.ErrorCreator;

import java.util.Collection;

public final class IOErrorCreator extends ErrorCreator {

	@Override
	protected Throwable create(int code, String message, String name, int number, String description, Collection<? extends Throwable> inner) {
		// Only the first inner throwable is kept, and a null or empty collection gives no cause.
		Throwable cause = inner == null || inner.size() == 0 ? null : inner.iterator().next();
		switch (code) {
		case -15:
			return new NEOFException(code, message, description, cause);

		case -19:
		case -20:
		case -21:
		case -22:
		case -23:
			return new NFileNotFoundException(code, message, name, description, cause);

		case -14:
		case -29:
			return new NIOException(code, message, name, description, cause);

		default:
			return null;
		}
	}
}
