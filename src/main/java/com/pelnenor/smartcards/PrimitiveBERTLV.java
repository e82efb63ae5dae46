/*
 * Wraps a native primitive BER-TLV object whose value can be read or written either as a raw
 * NBuffer or through typed accessors for boolean, byte, short and int. Each accessor makes one
 * native call on this object's handle, passes the status to NResult.check and then reads the
 * out-reference. Instances come only from the factory registered in the static block, since the
 * constructor is private.
 */
package com.pelnenor.smartcards;

import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.ShortByReference;

public final class PrimitiveBERTLV extends BERTLV {

	static {
		// Binds the native declarations below by name; this must happen before their first call,
		// and the class initializer runs it once.
		Native.register(PrimitiveBERTLV.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.add(
				new NCore.NativeTypeOf() {
					@Override
					public int typeOf(HNObjectByReference typeRef) {
						return PrimitiveBerTlvTypeOf(typeRef);
					}
				},
				PrimitiveBERTLV.class,
				new NObject.FromHandle() {
					@Override
					public NObject fromHandle(HNObject handle) {
						return new PrimitiveBERTLV(handle, false);
					}
				});
	}

	private static native int PrimitiveBerTlvGetValueAsBoolean(HNObject primitiveBerTlv, BooleanByReference value);

	private static native int PrimitiveBerTlvGetValueAsInt16(HNObject primitiveBerTlv, ShortByReference value);

	private static native int PrimitiveBerTlvGetValueAsInt32(HNObject primitiveBerTlv, IntByReference value);

	private static native int PrimitiveBerTlvGetValueAsInteger(HNObject primitiveBerTlv, IntByReference value);

	private static native int PrimitiveBerTlvGetValueAsSByte(HNObject primitiveBerTlv, ByteByReference value);

	private static native int PrimitiveBerTlvGetValueN(HNObject primitiveBerTlv, HNObjectByReference value);

	private static native int PrimitiveBerTlvSetValueAsBoolean(HNObject primitiveBerTlv, boolean value);

	private static native int PrimitiveBerTlvSetValueAsInt16(HNObject primitiveBerTlv, short value);

	private static native int PrimitiveBerTlvSetValueAsInt32(HNObject primitiveBerTlv, int value);

	private static native int PrimitiveBerTlvSetValueAsInteger(HNObject primitiveBerTlv, int value);

	private static native int PrimitiveBerTlvSetValueAsSByte(HNObject primitiveBerTlv, byte value);

	private static native int PrimitiveBerTlvSetValueN(HNObject primitiveBerTlv, HNObject value);

	private static native int PrimitiveBerTlvTypeOf(HNObjectByReference typeRef);

	public static NType nativeTypeOf() {
		HNObjectByReference typeRef = new HNObjectByReference();
		NResult.check(PrimitiveBerTlvTypeOf(typeRef));
		HNObject handle = typeRef.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// the returned object now owns the handle
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	private PrimitiveBERTLV(HNObject handle, boolean disposable) {
		super(handle, disposable);
	}

	/**
	 * Returns the value bytes as a new NBuffer wrapper that takes over the native reference. A
	 * failure while wrapping drops that reference in the finally block.
	 */
	public NBuffer getValue() {
		HNObjectByReference valueReference = new HNObjectByReference();
		NResult.check(PrimitiveBerTlvGetValueN(getHandle(), valueReference));
		HNObject valueHandle = valueReference.getValue();
		try {
			NBuffer value = NObject.fromHandle(valueHandle, true, true, NBuffer.class);
			// the returned object now owns the handle
			valueHandle = null;
			return value;
		} finally {
			NObject.unref(valueHandle);
		}
	}

	public boolean getValueAsBoolean() {
		BooleanByReference valueRef = new BooleanByReference();
		NResult.check(PrimitiveBerTlvGetValueAsBoolean(getHandle(), valueRef));
		return valueRef.getValue();
	}

	/**
	 * Java bytes are signed, so a stored 0xFF comes back as -1; mask the result with 0xFF to get
	 * 255.
	 */
	public byte getValueAsByte() {
		ByteByReference valueRef = new ByteByReference();
		NResult.check(PrimitiveBerTlvGetValueAsSByte(getHandle(), valueRef));
		return valueRef.getValue();
	}

	/**
	 * Reads through the Int32 native function. getValueAsInteger calls a different native
	 * function, so the two are not interchangeable even though both return int.
	 */
	public int getValueAsInt() {
		IntByReference valueRef = new IntByReference();
		NResult.check(PrimitiveBerTlvGetValueAsInt32(getHandle(), valueRef));
		return valueRef.getValue();
	}

	public int getValueAsInteger() {
		IntByReference valueRef = new IntByReference();
		NResult.check(PrimitiveBerTlvGetValueAsInteger(getHandle(), valueRef));
		return valueRef.getValue();
	}

	public short getValueAsShort() {
		ShortByReference valueRef = new ShortByReference();
		NResult.check(PrimitiveBerTlvGetValueAsInt16(getHandle(), valueRef));
		return valueRef.getValue();
	}

	/**
	 * The overload is chosen by static Java type. setValue(5) takes the int overload, so writing a
	 * byte or short needs a cast such as setValue((byte) 5) or setValue((short) 5).
	 */
	public void setValue(byte value) {
		NResult.check(PrimitiveBerTlvSetValueAsSByte(getHandle(), value));
	}

	/**
	 * Uses the Int32 native function; setValueAsInteger is the separate counterpart to
	 * getValueAsInteger.
	 */
	public void setValue(int value) {
		NResult.check(PrimitiveBerTlvSetValueAsInt32(getHandle(), value));
	}

	public void setValue(NBuffer value) {
		// Checked up front so a null argument fails with the parameter name before any native call
		// is made.
		if (value == null) {
			throw new NullPointerException("value");
		}

		NResult.check(PrimitiveBerTlvSetValueN(getHandle(), value.getHandle()));
	}

	public void setValue(short value) {
		NResult.check(PrimitiveBerTlvSetValueAsInt16(getHandle(), value));
	}

	public void setValue(boolean value) {
		NResult.check(PrimitiveBerTlvSetValueAsBoolean(getHandle(), value));
	}

	public void setValueAsInteger(int value) {
		NResult.check(PrimitiveBerTlvSetValueAsInteger(getHandle(), value));
	}
}
