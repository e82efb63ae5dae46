/*
 * Static helpers for BER tags held as plain ints, all backed by functions bound from the NMedia
 * native library. They split a tag into class, encoding, number and encoded byte length, build a
 * tag from those parts, validate it, and read, write or format its encoding. Native class and
 * encoding codes become BERTagClass and BERTagEncoding constants through their get methods.
 * ByteBuffer reads and writes advance the buffer position by the native byte count, while the
 * NBuffer overloads hand the buffer's handle to native code. Constants name the ASN.1 universal
 * tag numbers, and some aliases share a value.
 */
package com.pelnenor.smartcards;

import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class BERTag {

	static {
		// Must run before any native method below is called.
		Native.register(BERTag.class, NMedia.NATIVE_LIBRARY);
	}

	private static native int BerTagGetClass(int tag);
	private static native int BerTagGetEncoding(int tag);
	private static native NativeSize BerTagGetLength(int tag);
	private static native int BerTagGetNumber(int tag);
	private static native int BerTagCreate(int cls, int encoding, int number, IntByReference pOutValue);
	private static native boolean BerTagIsValid(int tag, boolean allowZeroTagNumber);
	private static native int BerTagReadEx(ByteBuffer buffer, NativeSize bufferSize, NativeSizeByReference pLength, IntByReference pTag);
	private static native int BerTagReadN(HNObject hBuffer, NativeSizeByReference pLength, IntByReference pTag);
	private static native int BerTagSaveToMemoryN(int tag, HNObjectByReference phBuffer);
	private static native int BerTagTypeOf(HNObjectByReference hTypeRes);
	private static native int BerTagWrite(int tag, ByteBuffer buffer, NativeSize bufferSize, NativeSizeByReference pLength);
	private static native int BerTagWriteN(int tag, HNObject hBuffer, NativeSizeByReference pLength);
	private static native int BerTagToStringN(int tag, HNString name, HNStringByReference phName);

	/**
	 * Universal-class tag numbers. The pairs SEQUENCE and SEQUENCE_OF, SET and SET_OF, T61_STRING
	 * and TELETEX_STRING, and VISIBLE_STRING and ISO646_STRING each hold one number, so a tag that
	 * has been read cannot tell them apart.
	 */
	public static final int END_OF_CONTENTS = 0x00;
	public static final int BOOLEAN = 0x01;
	public static final int INTEGER = 0x02;
	public static final int BIT_STRING = 0x03;
	public static final int OCTET_STRING = 0x04;
	public static final int NULL = 0x05;
	public static final int OBJECT_IDENTIFIER = 0x06;
	public static final int OBJECT_DESCRIPTOR = 0x07;
	public static final int EXTERNAL = 0x08;
	public static final int REAL = 0x09;
	public static final int ENUMERATED = 0x0A;
	public static final int EMBEDDED_PDV = 0x0B;
	public static final int UTF8_STRING = 0x0C;
	public static final int RELATIVE_OBJECT_IDENTIFIER = 0x0D;
	public static final int SEQUENCE = 0x10;
	public static final int SEQUENCE_OF = 0x10;
	public static final int SET = 0x11;
	public static final int SET_OF = 0x11;
	public static final int NUMERIC_STRING = 0x12;
	public static final int PRINTABLE_STRING = 0x13;
	public static final int T61_STRING = 0x14;
	public static final int TELETEX_STRING = 0x14;
	public static final int VIDEOTEX_STRING = 0x15;
	public static final int IA5_STRING = 0x16;
	public static final int UTC_TIME = 0x17;
	public static final int GENERALIZED_TIME = 0x18;
	public static final int GRAPHIC_STRING = 0x19;
	public static final int VISIBLE_STRING = 0x1A;
	public static final int ISO646_STRING = 0x1A;
	public static final int GENERAL_STRING = 0x1B;
	public static final int UNIVERSAL_STRING = 0x1C;
	public static final int CHARACTER_STRING = 0x1D;
	public static final int BMP_STRING = 0x1E;

	/**
	 * Alias of EXTERNAL, so it equals 0x08.
	 */
	public static final int INSTANCE_OF = EXTERNAL;

	public static BERTagClass getClass(int tag) {
		// The native class code is mapped through BERTagClass.get; for example, code 2 gives
		// CONTEXT_SPECIFIC.
		return BERTagClass.get(BerTagGetClass(tag));
	}

	public static BERTagEncoding getEncoding(int tag) {
		return BERTagEncoding.get(BerTagGetEncoding(tag));
	}

	/**
	 * Number of bytes the tag takes when encoded, narrowed from the native size to int.
	 */
	public static int getLength(int tag) {
		return BerTagGetLength(tag).intValue();
	}

	public static int getNumber(int tag) {
		return BerTagGetNumber(tag);
	}

	/**
	 * Reverses getClass, getEncoding and getNumber by passing the enum codes and the number to the
	 * native builder. A null cls or encoding throws NullPointerException before the native call is
	 * made.
	 */
	public static int getValue(BERTagClass cls, BERTagEncoding encoding, int number) {
		IntByReference pOutValue = new IntByReference();
		NResult.check(BerTagCreate(cls.getValue(), encoding.getValue(), number, pOutValue));
		return pOutValue.getValue();
	}

	/**
	 * allowZeroTagNumber is passed straight to the native check and decides whether a tag number
	 * of zero is accepted.
	 */
	public static boolean isValid(int tag, boolean allowZeroTagNumber) {
		return BerTagIsValid(tag, allowZeroTagNumber);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference phTypeRes = new HNObjectByReference();
		NResult.check(BerTagTypeOf(phTypeRes));
		HNObject handle = phTypeRes.getValue();
		try {
			NType value = NObject.fromHandle(handle, true, true, NType.class);
			// the wrapper now owns the handle
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Returns only the tag value; native code reads it through the NBuffer's handle.
	 */
	public static int read(NBuffer buffer) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		IntByReference pValue = new IntByReference();
		NativeSizeByReference pLength = new NativeSizeByReference();
		NResult.check(BerTagReadN(buffer.getHandle(), pLength, pValue));
		return pValue.getValue();
	}

	public static int read(ByteBuffer buffer) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		IntByReference pValue = new IntByReference();
		NativeSizeByReference pLength = new NativeSizeByReference();
		// The finally advances the position by the tag's encoded length even when the status check
		// throws. For example, a two-byte tag read at position 0 leaves position 2.
		try {
			NResult.check(BerTagReadEx(buffer, new NativeSize(buffer.remaining()), pLength, pValue));
			return pValue.getValue();
		} finally {
			((Buffer) buffer).position(buffer.position() + pLength.getValue().intValue());
		}
	}

	/**
	 * Returns a new NBuffer that holds the tag's encoding. The handle is unreffed in finally only
	 * if wrapping it failed.
	 */
	public static NBuffer save(int tag) {
		HNObjectByReference phBuffer = new HNObjectByReference();
		NResult.check(BerTagSaveToMemoryN(tag, phBuffer));
		HNObject handle = phBuffer.getValue();
		try {
			NBuffer value = NObject.fromHandle(handle, NBuffer.class);
			// the wrapper now owns the handle
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Returns the number of bytes the native writer reports.
	 */
	public static int write(NBuffer buffer, int tag) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		NativeSizeByReference pLength = new NativeSizeByReference();
		NResult.check(BerTagWriteN(tag, buffer.getHandle(), pLength));
		return pLength.getValue().intValue();
	}

	public static int write(ByteBuffer buffer, int tag) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		NativeSizeByReference pLength = new NativeSizeByReference();
		// Writes into the space between position and limit, then advances the position by the same
		// count it returns. A one-byte tag written at position 5 leaves position 6.
		try {
			NResult.check(BerTagWrite(tag, buffer, new NativeSize(buffer.remaining()), pLength));
			return pLength.getValue().intValue();
		} finally {
			((Buffer) buffer).position(buffer.position() + pLength.getValue().intValue());
		}
	}

	public String toString(int tag) {
		return toString(tag, null);
	}

	/**
	 * The name, which may be null, is wrapped for native use. The inner finally frees the native
	 * result string after conversion, and the outer finally disposes the name wrapper, so both are
	 * released whether the calls succeed or throw.
	 */
	public String toString(int tag, String name) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			HNStringByReference phName = new HNStringByReference();
			NResult.check(BerTagToStringN(tag, hName.getHandle(), phName));
			HNString handle = phName.getValue();
			try {
				return NTypes.toString(handle);
			} finally {
				NTypes.free(handle);
			}
		} finally {
			hName.dispose();
		}
	}
}
