/*
 * Turns native error codes from this package into Java exceptions. Timeout and cancellation codes
 * get only the first collected inner error as their cause. The aggregate code gets the whole
 * collection, or an empty list when it is null. Any other code yields null.
 */
package com.pelnenor.util.concurrent;

import com.pelnenor.lang.ErrorCreator;

import java.util.ArrayList;
import java.util.Collection;

public class ConcurrentUtilErrorCreator extends ErrorCreator {

	@Override
	protected Throwable create(int code, String message, String exceptionDesc, int hResult, String stackTrace, Collection<? extends Throwable> collection) {
		Throwable throwable;
		// A null or empty collection leaves the single cause null.
		if (collection == null || collection.size() == 0) {
			throwable = null;
		} else {
			throwable = collection.iterator().next();
		}
		switch (code) {
		case -30:
			return new NTimeoutException(code, message, stackTrace, throwable);
		case -34:
			return new NCancellationException(code, message, stackTrace, throwable);
		case -33:
			return new NAggregateExecutionException(code, message, stackTrace, collection == null ? new ArrayList<Throwable>() : collection);
		default:
			return null;
		}
	}

}
