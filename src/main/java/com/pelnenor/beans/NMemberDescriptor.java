/*
 * Wraps native member descriptors, the level between NDescriptor and the method, property and
 * event descriptors that NTypeMap registration names as further classes. Loading the class binds
 * its native methods through JNA and registers a type-of callback and a factory with claimHandle
 * false. nativeTypeOf returns the native type, and getComponentType returns the component type of
 * the member.
 */
package com.pelnenor.beans;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public class NMemberDescriptor extends NDescriptor {

	static {
		Native.register(NMemberDescriptor.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			
			@Override
			public int typeOf(HNObjectByReference reference) {
				return NMemberDescriptorTypeOf(reference);
			}
		}, NMemberDescriptor.class, new FromHandle() {
			
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NMemberDescriptor(handle, false);
			}
		}, NMethodDescriptor.class, NPropertyDescriptor.class, NEventDescriptor.class);
	}

	private static native int NMemberDescriptorTypeOf(HNObjectByReference pType);

	public static NType nativeTypeOf() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NMemberDescriptorTypeOf(ref));
		HNObject handle = ref.getValue();
		try {
			NType type = NType.fromHandle(handle, true, true, NType.class);
			// the returned object now owns the handle
			handle = null;
			return type;
		} finally {
			// Null after the NType has taken the handle; the handle is passed here only if
			// NType.fromHandle threw.
			unref(handle);
		}
	}

	private static native int NMemberDescriptorGetComponentType(HNObject instance, HNObjectByReference ppType);
	
	protected NMemberDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
	
	/**
	 * Calls the two-argument NObject.fromHandle, without the two true flags used by getEventType
	 * and nativeTypeOf; the handle is still cleared afterwards, so the NType is treated as its
	 * owner.
	 */
	public final NType getComponentType() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NMemberDescriptorGetComponentType(getHandle(), ref));
		HNObject handle = ref.getValue();
		try {
			NType type = NObject.fromHandle(handle, NType.class);
			handle = null;
			return type;
		} finally {
			// Releases the handle only when NObject.fromHandle threw before the local was cleared.
			unref(handle);
		}
	}

}
