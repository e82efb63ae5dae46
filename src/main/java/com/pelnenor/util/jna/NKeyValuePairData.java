/*
 * Wraps a native pair whose two slots hold object handles. Reading turns each handle back into a
 * Java value through NNameValuePairData.toObject. Writing wraps the key and the value as NObjects
 * and lets the native create call fill this buffer. doDisposeContent passes the buffer to the
 * native dispose, which releases the handles it holds.
 */
package com.pelnenor.util.jna;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Native layout: two object handles, the key at offset 0 and the value at Pointer.SIZE. Keys and
 * values that are not NObjects travel as NValues.
 */
public final class NKeyValuePairData extends NStructure<Map.Entry<Object, Object>> {

	static {
		Native.register(NKeyValuePairData.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NKeyValuePairCreate(HNObject key, HNObject value, NKeyValuePairData pValue);

	private static native int NKeyValuePairDispose(Pointer pValue);

	public static void dispose(Pointer ptr) {
		NResult.check(NKeyValuePairDispose(ptr));
	}

	public NKeyValuePairData() {
		super(Pointer.SIZE + Pointer.SIZE);
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	@Override
	protected Map.Entry<Object, Object> doGetObject() {
		return new AbstractMap.SimpleEntry<Object, Object>(NNameValuePairData.toObject(new HNObject(getPointer(0))),
				NNameValuePairData.toObject(new HNObject(getPointer(Pointer.SIZE))));
	}

	@Override
	protected void doSetObject(Map.Entry<Object, Object> value) {
		NObject key = NObject.fromObject(value.getKey());
		try {
			NObject obj = NObject.fromObject(value.getValue());
			try {
				NResult.check(NKeyValuePairCreate(NObject.toHandle(key), NObject.toHandle(obj), this));
			} finally {
				// An object that fromObject returned as the value itself stays with the caller;
				// only a different object, made here, is disposed.
				if (obj != value.getValue()) {
					obj.dispose();
				}
			}
		} finally {
			if (key != value.getKey()) {
				key.dispose();
			}
		}
	}
}
