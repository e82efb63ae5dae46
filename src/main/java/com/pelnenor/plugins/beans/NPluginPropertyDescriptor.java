/*
 * Wraps a native plugin property descriptor, adding nothing to NCustomPropertyDescriptor except
 * native binding and type registration. The static initializer binds the native type-of function
 * and registers it with NTypeMap together with a factory, so handles of this native type are
 * wrapped as this class. The private constructor is reached only through that factory.
 */
package com.pelnenor.plugins.beans;

import com.pelnenor.beans.NCustomPropertyDescriptor;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class NPluginPropertyDescriptor extends NCustomPropertyDescriptor {

	static {
		Native.register(NPluginPropertyDescriptor.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference ppType) {
				return NPluginPropertyDescriptorTypeOf(ppType);
			}
		}, NPluginPropertyDescriptor.class, new FromHandle() {
			public NObject fromHandle(HNObject handle) {
				// claimHandle false: NObject.fromHandle, which calls this, claims the handle.
				return new NPluginPropertyDescriptor(handle, false);
			}
		});
	}

	private static native int NPluginPropertyDescriptorTypeOf(HNObjectByReference ppType);

	public static NType nativeTypeOf() {
		HNObjectByReference pType = new HNObjectByReference();
		NResult.check(NPluginPropertyDescriptorTypeOf(pType));
		HNObject handle = pType.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			// The returned type now owns the handle
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}

	private NPluginPropertyDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

}
