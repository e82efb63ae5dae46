/*
 * Wraps a native name-string pair. Reading converts the two string handles into a Map.Entry of
 * Java strings. Writing wraps both strings in NStringWrapper handles and lets the native create
 * call fill this buffer. doDisposeContent passes the buffer to the native dispose, which releases
 * what the pair holds.
 */
package com.pelnenor.util.jna;

import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Native layout: two string handles, the name at offset 0 and the value at Pointer.SIZE.
 */
public final class NNameStringPairData extends NStructure<Map.Entry<String, String>> {

	static {
		Native.register(NNameStringPairData.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NNameStringPairCreateN(HNString name, HNString value, NNameStringPairData pValue);

	private static native int NNameStringPairDispose(Pointer pValue);

	public static void dispose(Pointer ptr) {
		NResult.check(NNameStringPairDispose(ptr));
	}

	public NNameStringPairData() {
		super(Pointer.SIZE + Pointer.SIZE);
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	@Override
	protected Map.Entry<String, String> doGetObject() {
		return new AbstractMap.SimpleEntry<String, String>(NTypes.toString(new HNString(getPointer(0))),
				NTypes.toString(new HNString(getPointer(Pointer.SIZE))));
	}

	@Override
	protected void doSetObject(Map.Entry<String, String> value) {
		NStringWrapper name = new NStringWrapper(value.getKey());
		try {
			NStringWrapper str = new NStringWrapper(value.getValue());
			try {
				// Both wrappers are released in finally blocks, value first and then name, whether
				// the create call succeeds or NResult.check throws.
				NResult.check(NNameStringPairCreateN(name.getHandle(), str.getHandle(), this));
			} finally {
				str.dispose();
			}
		} finally {
			name.dispose();
		}
	}
}
