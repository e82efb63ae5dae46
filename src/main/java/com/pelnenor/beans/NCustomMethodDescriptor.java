/*
 * Wraps a native custom method descriptor. Loading the class binds its native methods to
 * NCore.NATIVE_LIBRARY through JNA. It also registers with NTypeMap a type-of callback and a
 * factory that wraps existing handles with claimHandle false, with NPluginMethodDescriptor named
 * as a further class. nativeTypeOf returns the native type, and getData converts the descriptor's
 * data into a Java object.
 */
package com.pelnenor.beans;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NValue;
import com.pelnenor.plugins.beans.NPluginMethodDescriptor;
import com.sun.jna.Native;

public class NCustomMethodDescriptor extends NMethodDescriptor {

	static {
		Native.register(NCustomMethodDescriptor.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			
			@Override
			public int typeOf(HNObjectByReference reference) {
				return NCustomMethodDescriptorTypeOf(reference);
			}
		}, NCustomMethodDescriptor.class, new FromHandle() {
			
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NCustomMethodDescriptor(handle, false);
			}
		}, NPluginMethodDescriptor.class);
	}

	private static native int NCustomMethodDescriptorTypeOf(HNObjectByReference pType);

	public static NType nativeTypeOf() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NCustomMethodDescriptorTypeOf(ref));
		HNObject handle = ref.getValue();
		try {
			NType type = NType.fromHandle(handle, true, true, NType.class);
			// the returned object now owns the handle
			handle = null;
			return type;
		} finally {
			// Gets null after the NType has taken the handle; the handle is released here only
			// when NType.fromHandle failed first.
			unref(handle);
		}
	}

	private static native int NCustomMethodDescriptorGetData(HNObject instance, HNObjectByReference ppData);

	protected NCustomMethodDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * The out handle passes to an NValue, which NValue.toObject turns into the returned object;
	 * the NValue is disposed afterwards, also when the conversion throws.
	 */
	public final Object getData() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NCustomMethodDescriptorGetData(getHandle(), ref));
		HNObject handle = ref.getValue();
		try {
			NValue value = NValue.fromHandle(handle, NValue.class);
			// The NValue now owns the handle, so clearing it keeps the outer unref from touching a
			// handle the NValue releases.
			handle = null;
			try {
				return NValue.toObject(value);
			} finally {
				if (value != null) {
					value.dispose();
				}
			}
		} finally {
			unref(handle);
		}
	}
}
