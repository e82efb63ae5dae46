/*
 * Wraps a native custom property descriptor. The static block binds the native methods to
 * NCore.NATIVE_LIBRARY with JNA. It also registers with NTypeMap a type-of callback and a factory
 * that wraps existing handles with claimHandle false, passing NPluginPropertyDescriptor as a
 * further class. nativeTypeOf returns the native type as an NType, and getData gives the
 * descriptor's data as a Java object.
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
import com.pelnenor.plugins.beans.NPluginPropertyDescriptor;
import com.sun.jna.Native;

public class NCustomPropertyDescriptor extends NPropertyDescriptor {

	static {
		Native.register(NCustomPropertyDescriptor.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			
			@Override
			public int typeOf(HNObjectByReference reference) {
				return NCustomPropertyDescriptorTypeOf(reference);
			}
		}, NCustomPropertyDescriptor.class, new FromHandle() {
			
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NCustomPropertyDescriptor(handle, false);
			}
		}, NPluginPropertyDescriptor.class);

	}
	
	private static native int NCustomPropertyDescriptorTypeOf(HNObjectByReference pType);
	
	public static NType nativeTypeOf() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NCustomPropertyDescriptorTypeOf(ref));
		HNObject handle = ref.getValue();
		try {
			NType type = NType.fromHandle(handle, true, true, NType.class);
			// the returned object now owns the handle
			handle = null;
			return type;
		} finally {
			// Reached with null after the NType takes the handle; the handle is released here only
			// if NType.fromHandle threw before owning it.
			unref(handle);
		}
	}
	
	private static native int NCustomPropertyDescriptorGetData(HNObject instance, HNObjectByReference ppData);
	
	protected NCustomPropertyDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
	
	/**
	 * Three steps: the out handle becomes an NValue, the NValue becomes a Java object via
	 * NValue.toObject, and the NValue is then disposed even if the conversion fails.
	 */
	public final Object getData() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NCustomPropertyDescriptorGetData(getHandle(), ref));
		HNObject handle = ref.getValue();
		try {
			NValue value = NValue.fromHandle(handle, NValue.class);
			// Ownership has passed to the NValue, so the outer finally must not release the handle
			// again.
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
