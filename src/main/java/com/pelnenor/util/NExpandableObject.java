/*
 * Wraps a native object that exposes a property bag. At class load it registers its native type
 * query and a handle factory with NTypeMap. getProperties returns the bag as an NPropertyBag.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public class NExpandableObject extends NObject implements Cloneable {

	static {
		Native.register(NExpandableObject.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference hType) {
				return NExpandableObjectTypeOf(hType);
			}
		}, NExpandableObject.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NExpandableObject(handle, false);
			}
		}, NPropertyBag.class);
	}

	protected NExpandableObject(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	private static native int NExpandableObjectGetProperties(HNObject expandableObject, HNObjectByReference hValue);

	private static native int NExpandableObjectTypeOf(HNObjectByReference hType);

	/**
	 * Each call fetches a fresh handle from the native side; if wrapping throws, the finally block
	 * unrefs it, and after a successful wrap the local is cleared so unref does not receive the
	 * handle the bag now holds.
	 */
	public NPropertyBag getProperties() {
		HNObjectByReference hValue = new HNObjectByReference();
		NResult.check(NExpandableObjectGetProperties(getHandle(), hValue));
		HNObject handle = hValue.getValue();
		try {
			NPropertyBag value = NObject.fromHandle(handle, true, true, NPropertyBag.class);
			// Ownership of the handle has passed to the returned object
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Follows the same handle handoff as getProperties, here for the type descriptor.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NExpandableObjectTypeOf(hType));
		HNObject hValue = hType.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Ownership of the handle has passed to the returned object
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}
}
