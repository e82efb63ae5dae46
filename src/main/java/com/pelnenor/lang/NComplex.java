/*
 * A mutable complex number with public real and imaginary parts whose text form comes from the
 * native library. toString(format) copies the object into a temporary NComplexData and passes it,
 * with the format string's handle, to the native formatter. It then converts the returned string
 * handle to Java and frees it. Each temporary is released in its own finally, innermost first, so
 * a failure partway still disposes the data and the format wrapper.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.jna.NComplexData;
import com.sun.jna.Native;

public final class NComplex {

	static {
		Native.register(NComplex.class, NCore.NATIVE_LIBRARY);
		// Gives the type callback to NTypeMap together with both NComplex and its structure class
		// NComplexData.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference ptr) {
				return NComplexTypeOf(ptr);
			}
		}, NComplex.class, NComplexData.class);
	}

	private static native int NComplexTypeOf(HNObjectByReference pTypeObject);

	private static native int NComplexToStringN(NComplexData data, HNString format, HNStringByReference pString);

	/**
	 * Follows the same fetch-and-wrap pattern as the registered type callback, but returns the
	 * wrapped NType to the caller.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NComplexTypeOf(ref));
		HNObject handle = ref.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// Released here only when wrapping failed
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	public double real;
	public double imaginary;

	public NComplex() {
		this(0, 0);
	}

	public NComplex(double real, double imaginary) {
		this.real = real;
		this.imaginary = imaginary;
	}

	@Override
	public final String toString() {
		return toString(null);
	}

	public final String toString(String format) {
		NStringWrapper formatWrapper = new NStringWrapper(format);
		try {
			NComplexData data = new NComplexData();
			data.setObject(this);
			try {
				HNStringByReference pString = new HNStringByReference();
				NResult.check(NComplexToStringN(data, formatWrapper.getHandle(), pString));
				HNString handle = pString.getValue();
				try {
					return NTypes.toString(handle);
				} finally {
					// The native string returned through pString is freed once converted, so only
					// the Java String leaves this method.
					NTypes.free(handle);
				}
			} finally {
				data.dispose();
			}
		} finally {
			formatWrapper.dispose();
		}
	}

}
