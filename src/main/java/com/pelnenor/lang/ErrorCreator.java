/*
 * Per-area factory that maps a native error code to a throwable; it returns null to defer to the
 * next creator.
 */
package com.pelnenor.lang;

import java.util.Collection;

/**
 * Builds the Java throwable for the native error codes of one area; returns null for codes it does
 * not know. NError asks each known creator in turn.
 */
public abstract class ErrorCreator {

	protected abstract Throwable create(int code, String message, String param, int externalError, String details,
			Collection<? extends Throwable> inner);
}
