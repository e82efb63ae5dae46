/*
 * Loads the licensing native library once, in the static initialiser, with the shared API options.
 * Any failure becomes an ExceptionInInitializerError, so classes that bind to NATIVE_LIBRARY fail
 * to initialise as well.
 */
package com.pelnenor.licensing;

import com.pelnenor.lang.NTypes;
import com.sun.jna.NativeLibrary;

/**
 * The licensing module's native library, which the licensing classes bind their natives to.
 */
public final class NLicensing {

	public static final String DLL_NAME = "NLicensing";
	public static final NativeLibrary NATIVE_LIBRARY;

	private NLicensing() {
	}

	static {
		try {
			NATIVE_LIBRARY = NativeLibrary.getInstance(DLL_NAME, NTypes.API_OPTIONS);
		} catch (Throwable th) {
			throw new ExceptionInInitializerError(th);
		}
	}
}
