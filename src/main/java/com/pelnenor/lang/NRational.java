/*
 * Holds a rational as two public ints in Java memory, with no native handle; native code is
 * reached only for formatting and type lookup. The static block maps both the signed and the
 * unsigned native rational type to this class and NRationalData. toString loads the fields into an
 * NRationalData for the native formatter and releases it afterwards.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.jna.NRationalData;
import com.sun.jna.Native;

public final class NRational {

	static {
		Native.register(NRational.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference value) {
				return NRationalTypeOf(value);
			}
		}, NRational.class, NRationalData.class);

		// The second registration uses the unsigned type function but the same Java class, so both
		// native kinds share this representation.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference value) {
				return NURationalTypeOf(value);
			}
		}, NRational.class, NRationalData.class);
	}

	public int numerator;
	public int denominator;

	/**
	 * The default is numerator 0 and denominator 0; nothing here rejects a zero denominator.
	 */
	public NRational() {
		this(0, 0);
	}

	public NRational(int numerator, int denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}

	private native static int NRationalToStringN(NRationalData rational, HNString format, HNStringByReference value);

	private native static int NRationalTypeOf(HNObjectByReference value);

	private native static int NURationalTypeOf(HNObjectByReference value);

	public static NType nativeTypeOf() {
		HNObjectByReference value = new HNObjectByReference();
		NResult.check(NRationalTypeOf(value));
		HNObject handle = value.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Same as nativeTypeOf, but for the unsigned rational type registered above.
	 */
	public static NType unsignedNativeTypeOf() {
		HNObjectByReference value = new HNObjectByReference();
		NResult.check(NURationalTypeOf(value));
		HNObject handle = value.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	@Override
	public final String toString() {
		// Passes a null format to toString(String).
		return toString(null);
	}

	public final String toString(String format) {
		NRationalData rationalData = null;
		NStringWrapper formatPointer = new NStringWrapper(format);
		try {
			rationalData = new NRationalData();
			// Loads this object's numerator and denominator into the structure handed to the
			// native formatter.
			rationalData.setObject(this);
			HNStringByReference value = new HNStringByReference();
			NResult.check(NRationalToStringN(rationalData, formatPointer.getHandle(), value));
			try {
				return NTypes.toString(value.getValue());
			} finally {
				NTypes.free(value.getValue());
			}
		} finally {
			// rationalData stays null if its constructor threw, so the check avoids disposing an
			// object that was never created.
			if (rationalData != null) {
				rationalData.dispose();
			}
			formatPointer.dispose();
		}
	}
}
