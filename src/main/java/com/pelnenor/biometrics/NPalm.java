/*
 * Wraps a native palm object as a kind of friction ridge. The public constructor asks the native
 * library for a new handle and owns it, while the private one wraps a handle that already exists.
 * The static initializer binds the native functions and registers with NTypeMap a factory that
 * wraps handles without taking ownership.
 */
package com.pelnenor.biometrics;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class NPalm extends NFrictionRidge {

	/**
	 * freeOnDispose tells the base class whether disposing this wrapper also releases the native
	 * handle.
	 */
	private NPalm(HNObject handle, boolean freeOnDispose) {
		super(handle, freeOnDispose);
	}

	public NPalm() {
		this(create(), true);
	}

	/*
	 * Native code
	 */

	private static HNObject create() {
		HNObjectByReference objReference = new HNObjectByReference();
		NResult.check(NPalmCreate(objReference));
		return objReference.getValue();
	}

	private static native int NPalmCreate(HNObjectByReference objReference);

	private static native int NPalmTypeOf(HNObjectByReference pobjType);

	public static NType nativeTypeOf() {
		HNObjectByReference pobjType = new HNObjectByReference();
		NResult.check(NPalmTypeOf(pobjType));
		HNObject valueHNObject = pobjType.getValue();
		NType type = null;
		try {
			type = NObject.fromHandle(valueHNObject, true, true, NType.class);
		} catch (Throwable e) {
			unref(valueHNObject);
			throw e;
		}
		unref(null);
		return type;
	}

	static {
		Native.register(NPalm.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add((pobjType) -> NPalmTypeOf(pobjType),
								NPalm.class,
								(handle) -> new NPalm(handle, false));
	}
}
