/*
 * Loads the NMediaProc native library and exposes its module object. The static initializer makes
 * sure the NMedia library is loaded first, then loads this library and binds the class's native
 * method. nativeModuleOf then wraps the native module handle as an NModule.
 */
package com.pelnenor.media.processing;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

public final class NMediaProc {

	public static final NativeLibrary NATIVE_LIBRARY;
	public static final String DLL_NAME = "NMediaProc";

	private NMediaProc() {
	}

	static {
		try {
			// Makes sure the NMedia library is loaded first.
			NMedia.NATIVE_LIBRARY.getClass();
			NATIVE_LIBRARY = NativeLibrary.getInstance(DLL_NAME, NTypes.API_OPTIONS);
			Native.register(NMediaProc.class, NATIVE_LIBRARY);
		} catch (Throwable e) {
			// Any failure while loading or binding is rethrown as ExceptionInInitializerError, so
			// the class fails to initialize and later uses of it fail as well.
			throw new ExceptionInInitializerError(e);
		}
	}

	private static native int NMediaProcModuleOf(HNObjectByReference moduleRef);

	public static NModule nativeModuleOf() {
		HNObjectByReference moduleRef = new HNObjectByReference();
		int result = NMediaProcModuleOf(moduleRef);
		NResult.check(result);
		HNObject handle = moduleRef.getValue();
		boolean needsDispose = true;
		try {
			// If wrapping throws, the handle is released with NObject.unref in finally; on success
			// it stays with the returned NModule.
			NModule module = NObject.fromHandle(handle, true, true, NModule.class);
			needsDispose = false;
			return module;
		} finally {
			if (needsDispose) {
				NObject.unref(handle);
			}
		}
	}

}
