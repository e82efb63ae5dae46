/*
 * Base wrapper for native descriptors, giving the attributes and name. The static block binds the
 * native methods through JNA and registers NDescriptor with NTypeMap, with NParameterDescriptor
 * and NMemberDescriptor named as further classes. Each getter calls its native function on the
 * instance handle and checks the returned status before reading the out value. It then converts
 * that value into a Java type.
 */
package com.pelnenor.beans;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.util.EnumSet;

public class NDescriptor extends NObject {

	static {
		Native.register(NDescriptor.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			
			@Override
			public int typeOf(HNObjectByReference reference) {
				return NDescriptorTypeOf(reference);
			}
		}, NDescriptor.class, new FromHandle() {
			
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NDescriptor(handle, false);
			}
		}, NParameterDescriptor.class, NMemberDescriptor.class);
	}
	
	private static native int NDescriptorTypeOf(HNObjectByReference pType);
	
	public static NType nativeTypeOf() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NDescriptorTypeOf(ref));
		HNObject handle = ref.getValue();
		try {
			NType type = NType.fromHandle(handle, true, true, NType.class);
			// the returned object now owns the handle
			handle = null;
			return type;
		} finally {
			// Null after the NType takes ownership; unref gets the handle only when
			// NType.fromHandle threw first.
			unref(handle);
		}
	}
	
	private static native int NDescriptorGetAttributes(HNObject instance, IntByReference pAttributes);
	
	private static native int NDescriptorGetName(HNObject instance, HNStringByReference pName);
	
	protected NDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * The native int is turned into an EnumSet by NAttribute.getSet;
	 * NCustomParameterDescriptor.create packs a set the other way with NTypes.getValue.
	 */
	public final EnumSet<NAttribute> getAttributes() {
		IntByReference ref = new IntByReference();
		NResult.check(NDescriptorGetAttributes(getHandle(), ref));
		return NAttribute.getSet(ref.getValue());
	}
	/**
	 * The native string arrives as an HNString, is copied into a Java String by NTypes.toString,
	 * and is freed in finally, also when the copy throws, so each call releases the string it
	 * received.
	 */
	public final String getName() {
		HNStringByReference ref = new HNStringByReference();
		NResult.check(NDescriptorGetName(getHandle(), ref));
		HNString handle = ref.getValue();
		try {
			return NTypes.toString(handle);
		} finally {
			NTypes.free(handle);
		}
	}
	
}
