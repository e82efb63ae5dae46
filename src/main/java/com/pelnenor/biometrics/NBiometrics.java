/*
 * Loads the NBiometrics native library once, after the NMedia library, and exposes it to every
 * class of the package that binds natives; nativeModuleOf wraps the native module handle.
 */
package com.pelnenor.biometrics;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

/**
 * Provides module information for this module and holds its native library.
 */
public final class NBiometrics {

	public static final String DLL_NAME = "NBiometrics";
	public static final NativeLibrary NATIVE_LIBRARY;

	private NBiometrics() {
	}

	static {
		try {
			// Makes sure the NMedia library is loaded first.
			NMedia.NATIVE_LIBRARY.getClass();
			// The library is opened with the shared NTypes.API_OPTIONS.
			NATIVE_LIBRARY = NativeLibrary.getInstance(DLL_NAME, NTypes.API_OPTIONS);
			Native.register(NBiometrics.class, NATIVE_LIBRARY);
		} catch (Throwable th) {
			// Wrapping makes class initialization fail, so classes whose static blocks read
			// NATIVE_LIBRARY then fail to initialize as well.
			throw new ExceptionInInitializerError(th);
		}
	}

	private static native int NBiometricsModuleOf(HNObjectByReference moduleRef);

	/**
	 * Gets a reference to the native module of this module.
	 * @return A reference to the native module of this module.
	 */
	public static NModule nativeModuleOf() {
		HNObjectByReference moduleRef = new HNObjectByReference();
		NResult.check(NBiometricsModuleOf(moduleRef));
		HNObject handle = moduleRef.getValue();
		try {
			NModule module = NObject.fromHandle(handle, true, true, NModule.class);
			// Clearing handle after fromHandle succeeds leaves the NModule as its owner and keeps
			// finally from releasing it.
			handle = null;
			return module;
		} finally {
			NObject.unref(handle);
		}
	}
}
