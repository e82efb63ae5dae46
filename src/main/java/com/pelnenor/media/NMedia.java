package com.pelnenor.media;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

/**
 * Provides module information for this module.
 */
public final class NMedia {

	public static final String DLL_NAME = "NMedia";
	public static final NativeLibrary NATIVE_LIBRARY;

	/**
	 * No instances; the class only holds the module library and its static accessor.
	 */
	private NMedia() {

	}

	static {
		try {
			// Every class in this package binds its natives to this instance. A load failure here
			// stops all of them from initializing.
			NATIVE_LIBRARY = NativeLibrary.getInstance(DLL_NAME, NTypes.API_OPTIONS);
			Native.register(NMedia.class, NATIVE_LIBRARY);
		} catch (Throwable th) {
			// Rethrowing as an initializer error keeps NATIVE_LIBRARY definitely assigned on every
			// path that completes.
			throw new ExceptionInInitializerError(th);
		}
	}

	private static native int NMediaModuleOf(HNObjectByReference moduleRef);

	/**
	 * Gets a reference to the native module of this module.
	 * @return A reference to the native module of this module.
	 */
	public static NModule nativeModuleOf() {
		HNObjectByReference typeRef = new HNObjectByReference();
		NResult.check(NMediaModuleOf(typeRef));
		HNObject handle = typeRef.getValue();
		NModule module;
		try {
			module = NObject.fromHandle(handle, true, true, NModule.class);
		} catch (Throwable e) {
			NObject.unref(handle);
			throw e;
		}
		NObject.unref(null);
		return module;
	}
}
