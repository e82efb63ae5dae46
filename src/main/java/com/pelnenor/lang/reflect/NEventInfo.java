/*
 * Describes a native event member: it attaches and detaches Java listeners on a given receiver
 * object and exposes the event's type and its add, remove and callback method descriptors. Each
 * native status is checked with NResult, and returned handles are wrapped as NMethodInfo or NType.
 * The local handle is cleared after wrapping, so the finally block unrefs it only when wrapping
 * threw. The listener methods build a temporary NValue around the Java listener and dispose it
 * after the native call.
 */
package com.pelnenor.lang.reflect;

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

public final class NEventInfo extends NMemberInfo {

	static {
		// Native.register binds the private static native methods below to the core library
		// through JNA direct mapping, so it has to run before any of them is called. The NTypeMap
		// entry supplies the type lookup and a factory that builds NEventInfo instances from
		// handles.
		Native.register(NEventInfo.class, NCore.NATIVE_LIBRARY);

		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pTypeOf) {
				return NEventInfoTypeOf(pTypeOf);
			}
		}, NEventInfo.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NEventInfo(handle, false);
			}
		});
	}

	private NEventInfo(HNObject handle, boolean ref) {
		super(handle, ref);
	}

	private static native int NEventInfoAddHandlerN(HNObject hReceiverType, HNObject hReceiver, HNObject hListener);

	private static native int NEventInfoGetAddCallbackMethod(HNObject hType, HNObjectByReference pMethodInfo);

	private static native int NEventInfoGetAddMethod(HNObject hType, HNObjectByReference pMethodInfo);

	private static native int NEventInfoGetEventType(HNObject hType, HNObjectByReference pEventType);

	private static native int NEventInfoGetRemoveCallbackMethod(HNObject hType, HNObjectByReference pMethodInfo);

	private static native int NEventInfoGetRemoveMethod(HNObject hType, HNObjectByReference pMethodInfo);

	private static native int NEventInfoRemoveHandlerN(HNObject hReceiverType, HNObject hReceiver, HNObject hListener);

	private static native int NEventInfoTypeOf(HNObjectByReference pTypeOf);

	public static NType nativeTypeOf() {
		final HNObjectByReference pTypeOf = new HNObjectByReference();
		NResult.check(NEventInfoTypeOf(pTypeOf));
		HNObject hTypeOf = pTypeOf.getValue();
		try {
			final NType typeOf = NObject.fromHandle(hTypeOf, true, true, NType.class);
			// The handle is owned by the wrapper now; release it only if wrapping failed.
			hTypeOf = null;
			return typeOf;
		} finally {
			NObject.unref(hTypeOf);
		}
	}

	/**
	 * The listener is wrapped together with the receiver instance into an NValue, and the native
	 * add call receives that wrapper's handle, not the Java object. The wrapper is disposed in
	 * finally even when NResult.check throws.
	 */
	public void addListener(NObject instance, EventListener listener) {
		final NValue nlistener = NValue.fromListener(listener, instance);
		try {
			NResult.check(NEventInfoAddHandlerN(getHandle(), toHandle(instance), toHandle(nlistener)));
		} finally {
			nlistener.dispose();
		}
	}

	/**
	 * The four method-descriptor getters share one pattern and differ only in the native function
	 * they call.
	 */
	public NMethodInfo getAddCallbackMethod() {
		final HNObjectByReference pResult = new HNObjectByReference();
		NResult.check(NEventInfoGetAddCallbackMethod(getHandle(), pResult));
		HNObject hResult = pResult.getValue();
		try {
			final NMethodInfo result = NObject.fromHandle(hResult, NMethodInfo.class);
			hResult = null;
			return result;
		} finally {
			NObject.unref(hResult);
		}
	}

	public NMethodInfo getAddMethod() {
		final HNObjectByReference pResult = new HNObjectByReference();
		NResult.check(NEventInfoGetAddMethod(getHandle(), pResult));
		HNObject hResult = pResult.getValue();
		try {
			final NMethodInfo result = NObject.fromHandle(hResult, NMethodInfo.class);
			hResult = null;
			return result;
		} finally {
			NObject.unref(hResult);
		}
	}

	/**
	 * Unlike the method getters, this wraps the handle with the four-argument fromHandle form, the
	 * same one nativeTypeOf uses.
	 */
	public NType getEventType() {
		final HNObjectByReference pResult = new HNObjectByReference();
		NResult.check(NEventInfoGetEventType(getHandle(), pResult));
		HNObject hResult = pResult.getValue();
		try {
			final NType result = NObject.fromHandle(hResult, true, true, NType.class);
			hResult = null;
			return result;
		} finally {
			NObject.unref(hResult);
		}
	}

	public NMethodInfo getRemoveCallbackMethod() {
		final HNObjectByReference pResult = new HNObjectByReference();
		NResult.check(NEventInfoGetRemoveCallbackMethod(getHandle(), pResult));
		HNObject hResult = pResult.getValue();
		try {
			final NMethodInfo result = NObject.fromHandle(hResult, NMethodInfo.class);
			hResult = null;
			return result;
		} finally {
			NObject.unref(hResult);
		}
	}

	public NMethodInfo getRemoveMethod() {
		final HNObjectByReference pResult = new HNObjectByReference();
		NResult.check(NEventInfoGetRemoveMethod(getHandle(), pResult));
		HNObject hResult = pResult.getValue();
		try {
			final NMethodInfo result = NObject.fromHandle(hResult, NMethodInfo.class);
			hResult = null;
			return result;
		} finally {
			NObject.unref(hResult);
		}
	}

	/**
	 * Builds a fresh NValue wrapper from the listener and instance rather than reusing the one
	 * made in addListener. It passes the wrapper's handle to the native remove call and disposes
	 * the wrapper afterwards.
	 */
	public void removeListener(NObject instance, EventListener listener) {
		final NValue nlistener = NValue.fromListener(listener, instance);
		try {
			NResult.check(NEventInfoRemoveHandlerN(getHandle(), toHandle(instance), toHandle(nlistener)));
		} finally {
			nlistener.dispose();
		}
	}
}
