/*
 * Wraps a native custom event descriptor. The static block binds the class's native methods to
 * NCore.NATIVE_LIBRARY through JNA. It then registers with NTypeMap a type-of callback and a
 * factory that wraps existing handles with claimHandle false, naming NPluginEventDescriptor as a
 * further class. nativeTypeOf returns the native type as an NType, and getData returns the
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
import com.pelnenor.plugins.beans.NPluginEventDescriptor;
import com.sun.jna.Native;

public class NCustomEventDescriptor extends NEventDescriptor {

	static {
		Native.register(NCustomEventDescriptor.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			
			@Override
			public int typeOf(HNObjectByReference reference) {
				return NCustomEventDescriptorTypeOf(reference);
			}
		}, NCustomEventDescriptor.class, new FromHandle() {
			
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NCustomEventDescriptor(handle, false);
			}
		}, NPluginEventDescriptor.class);
	}

	private static native int NCustomEventDescriptorTypeOf(HNObjectByReference pType);

	public static NType nativeTypeOf() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NCustomEventDescriptorTypeOf(ref));
		HNObject handle = ref.getValue();
		try {
			NType type = NType.fromHandle(handle, true, true, NType.class);
			// the returned object now owns the handle
			handle = null;
			return type;
		} finally {
			// Once the NType owns the handle this receives null; it gets the real handle only if
			// NType.fromHandle threw before taking it.
			unref(handle);
		}
	}

	private static native int NCustomEventDescriptorGetData(HNObject instance, HNObjectByReference ppData);

	protected NCustomEventDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * The native handle is wrapped in an NValue, converted with NValue.toObject, and the NValue is
	 * disposed in the inner finally even when the conversion throws.
	 */
	public final Object getData() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NCustomEventDescriptorGetData(getHandle(), ref));
		HNObject handle = ref.getValue();
		try {
			NValue value = NValue.fromHandle(handle, NValue.class);
			// From here the NValue owns the handle, so the outer finally hands null to unref
			// instead of releasing the handle a second time.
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
