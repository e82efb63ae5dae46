/*
 * Lets any throwable, checked or unchecked, expose the native error code it came from.
 */
package com.pelnenor.lang;

/**
 * Throwable that carries a native error code.
 */
public interface NThrowable {

	int getCode();
}
