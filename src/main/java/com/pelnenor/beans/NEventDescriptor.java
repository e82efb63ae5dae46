/*
 * Wraps a native event descriptor, building on NMemberDescriptor. The static block binds the
 * native methods with JNA and registers the class with NTypeMap, naming NCustomEventDescriptor as
 * a further class. getEventType returns the event's type. addListener and removeListener each wrap
 * a Java listener and its sender into a temporary NValue and pass it to the native handler calls.
 * No listener state is kept on the Java side between these calls.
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
import com.sun.jna.Native;

import java.util.EventListener;

public class NEventDescriptor extends NMemberDescriptor {

	static {
		Native.register(NEventDescriptor.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			
			@Override
			public int typeOf(HNObjectByReference reference) {
				return NEventDescriptorTypeOf(reference);
			}
		}, NEventDescriptor.class, new FromHandle() {
			
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NEventDescriptor(handle, false);
			}
		}, NCustomEventDescriptor.class);
	}
	
	private static native int NEventDescriptorTypeOf(HNObjectByReference pType);
	
	public static NType nativeTypeOf() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NEventDescriptorTypeOf(ref));
		HNObject handle = ref.getValue();
		try {
			NType type = NType.fromHandle(handle, true, true, NType.class);
			// the returned object now owns the handle
			handle = null;
			return type;
		} finally {
			// Receives null once the NType owns the handle, and the handle only if
			// NType.fromHandle failed.
			unref(handle);
		}
	}
	
	private static native int NEventDescriptorGetEventType(HNObject instance, HNObjectByReference ppType);
	
	private static native int NEventDescriptorAddHandlerN(HNObject instance, HNObject instance2, HNObject instance3);
	
	private static native int NEventDescriptorRemoveHandlerN(HNObject instance, HNObject instance2, HNObject instance3);
	
	protected NEventDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
	
	/**
	 * Uses the same ownership pattern as nativeTypeOf: the out handle goes to NObject.fromHandle
	 * with both flags true, then the local is cleared so the finally block does not release it.
	 */
	public final NType getEventType() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NEventDescriptorGetEventType(getHandle(), ref));
		HNObject handle = ref.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}
	
	/**
	 * Builds a temporary NValue from listener and sender, passes the sender's handle and the
	 * value's handle to the native add call, and disposes the NValue afterwards whether the call
	 * succeeds or throws.
	 */
	public final void addListener(NObject sender, EventListener listener) {
		NValue value = NValue.fromListener(listener, sender);
		try {
			NResult.check(NEventDescriptorAddHandlerN(getHandle(), toHandle(sender), toHandle(value)));
		} finally {
			value.dispose();
		}
	}
	
	/**
	 * Makes a fresh NValue from the same listener and sender instead of reusing one from
	 * addListener, since nothing is stored between calls; the NValue is disposed after the native
	 * call in every case.
	 */
	public final void removeListener(NObject sender, EventListener listener) {
		NValue value = NValue.fromListener(listener, sender);
		try {
			NResult.check(NEventDescriptorRemoveHandlerN(getHandle(), toHandle(sender), toHandle(value)));
		} finally {
			value.dispose();
		}
	}
}
