/*
 * Wraps a native object part. The static block binds the two native functions and registers a
 * factory so part handles become NObjectPart wrappers; the only instance method fetches the part's
 * reflection info. Both handle-returning methods pass the new handle to a wrapper and release it
 * themselves only when wrapping fails.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.reflect.NObjectPartInfo;
import com.pelnenor.util.NArrayCollection;
import com.pelnenor.util.NCollection;
import com.pelnenor.util.NDictionary;
import com.sun.jna.Native;

public class NObjectPart extends NObject {

	static {
		Native.register(NObjectPart.class, NCore.NATIVE_LIBRARY);

		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference value) {
				return NObjectPartTypeOf(value);
			}
		}, NObjectPart.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NObjectPart(handle, false);
			}
		}, NCollection.class, NDictionary.class, NArrayCollection.class);
	}

	/**
	 * There is no public constructor: instances come from the registered factory, which passes
	 * handleCreated false.
	 */
	protected NObjectPart(HNObject handle, boolean handleCreated) {
		super(handle, handleCreated);
	}

	private native static int NObjectPartGetObjectPartInfo(HNObject objectPart, HNObjectByReference value);

	private native static int NObjectPartTypeOf(HNObjectByReference value);

	public static NType nativeTypeOf() {
		HNObjectByReference value = new HNObjectByReference();
		NResult.check(NObjectPartTypeOf(value));
		HNObject handle = value.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}

	public final NObjectPartInfo getObjectPartInfo() {
		HNObjectByReference info = new HNObjectByReference();
		NResult.check(NObjectPartGetObjectPartInfo(getHandle(), info));
		HNObject handle = info.getValue();
		try {
			// Ownership moves to the NObjectPartInfo wrapper; clearing handle keeps the finally
			// unref from touching it afterwards.
			NObjectPartInfo result = fromHandle(handle, NObjectPartInfo.class);
			handle = null;
			return result;
		} finally {
			unref(handle);
		}
	}
}
