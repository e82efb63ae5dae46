/*
 * Wraps native matching details for voice records. The constructor is private, so instances come
 * only from the factory registered with NTypeMap, which wraps handles without taking ownership.
 * The static initializer binds the native type query and registers that factory.
 */
package com.pelnenor.biometrics;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class NSMatchingDetails extends NXMatchingDetails {

	private NSMatchingDetails(HNObject handle, boolean freeOnDispose) {
		super(handle, freeOnDispose);
	}

	/*
	 * Native code
	 */

	private static native int NSMatchingDetailsTypeOf(HNObjectByReference phrIdType);

	/**
	 * Queries the native type, checks the status, then wraps the handle as an NType, unreferencing
	 * it if wrapping throws.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference pobjType = new HNObjectByReference();
		NResult.check(NSMatchingDetailsTypeOf(pobjType));
		HNObject valueHNObject = pobjType.getValue();
		NType type = null;
		try {
			type = NObject.fromHandle(valueHNObject, true, true, NType.class);
		} catch (Throwable e) {
			NObject.unref(valueHNObject);
			throw e;
		}
		NObject.unref(null);
		return type;
	}

	static {
		Native.register(NSMatchingDetails.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add((pobjType) -> NSMatchingDetailsTypeOf(pobjType),
					NSMatchingDetails.class,
					(handle) -> new NSMatchingDetails(handle, false));
	}
}
