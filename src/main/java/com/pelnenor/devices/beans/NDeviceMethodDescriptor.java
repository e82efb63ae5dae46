/*
 * Binds the native type-of function for method descriptors through JNA. It registers that function
 * in NTypeMap with a factory that wraps existing native handles as NDeviceMethodDescriptor
 * instances. nativeTypeOf fetches the native type handle and wraps it as an NType.
 */
package com.pelnenor.devices.beans;

import com.pelnenor.beans.NCustomMethodDescriptor;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class NDeviceMethodDescriptor extends NCustomMethodDescriptor {

	static {
		// Binds NDeviceMethodDescriptorTypeOf to the library, which both the typeOf callback
		// registered next and nativeTypeOf rely on.
		Native.register(NDeviceMethodDescriptor.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pValue) {
				return NDeviceMethodDescriptorTypeOf(pValue);
			}
		}, NDeviceMethodDescriptor.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// Handles coming from the type map are wrapped with claimHandle set to false.
				return new NDeviceMethodDescriptor(handle, false);
			}
		});
	}

	private static native int NDeviceMethodDescriptorTypeOf(HNObjectByReference pType);

	private NDeviceMethodDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference pType = new HNObjectByReference();
		NResult.check(NDeviceMethodDescriptorTypeOf(pType));
		HNObject handle = pType.getValue();
		// success stays false if NType.fromHandle throws, so the finally block unrefs the handle
		// instead of leaking it; a successful wrap is returned untouched.
		boolean success = false;
		try {
			NType value = NType.fromHandle(handle, true, true, NType.class);
			success = true;
			return value;
		} finally {
			if (!success) {
				unref(handle);
			}
		}
	}
}
