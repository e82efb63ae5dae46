/*
 * Wraps a native pair of a string handle and an object handle. Reading converts the name with
 * NTypes.toString and the value with toObject. Writing wraps the name in an NStringWrapper and the
 * value through NObject.fromObject, then the native create call fills this buffer. toObject is
 * shared with NKeyValuePairData, which reads both of its slots through it.
 */
package com.pelnenor.util.jna;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.NValue;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Native layout: a string handle (the name) at offset 0 and an object handle (the value) at
 * Pointer.SIZE. Values that are not NObjects travel as NValues.
 */
public final class NNameValuePairData extends NStructure<Map.Entry<String, Object>> {

	static {
		Native.register(NNameValuePairData.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NNameValuePairCreateN(HNString name, HNObject value, NNameValuePairData pValue);

	private static native int NNameValuePairDispose(Pointer pValue);

	public static void dispose(Pointer ptr) {
		NResult.check(NNameValuePairDispose(ptr));
	}

	public NNameValuePairData() {
		super(Pointer.SIZE + Pointer.SIZE);
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	@Override
	protected Map.Entry<String, Object> doGetObject() {
		String name = NTypes.toString(new HNString(getPointer(0)));
		return new AbstractMap.SimpleEntry<String, Object>(name, toObject(new HNObject(getPointer(Pointer.SIZE))));
	}

	@Override
	protected void doSetObject(Map.Entry<String, Object> value) {
		NStringWrapper name = new NStringWrapper(value.getKey());
		try {
			NObject obj = NObject.fromObject(value.getValue());
			try {
				// The temporary wrappers are disposed in finally blocks, so they are released even
				// when NResult.check throws on a failed create.
				NResult.check(NNameValuePairCreateN(name.getHandle(), NObject.toHandle(obj), this));
			} finally {
				if (obj != value.getValue()) {
					obj.dispose();
				}
			}
		} finally {
			name.dispose();
		}
	}

	/**
	 * The Java value of a borrowed handle: an NValue is unwrapped (and its wrapper disposed), any
	 * other object is returned as a wrapper holding its own reference.
	 */
	static Object toObject(HNObject handle) {
		NObject obj = NObject.fromHandle(handle, false, false, NObject.class);
		// The NValue wrapper is disposed in finally, so it is released even if its toObject
		// throws; only its Java value leaves this method.
		if (obj instanceof NValue) {
			try {
				return ((NValue) obj).toObject();
			} finally {
				obj.dispose();
			}
		}
		return obj;
	}
}
