/*
 * Contract for objects that release their native resources on request.
 */
package com.pelnenor.lang;

/**
 * An object holding native resources that are released by dispose.
 */
public interface NDisposable {

	void dispose();
}
