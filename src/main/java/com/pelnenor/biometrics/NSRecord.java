/*
 * Wraps a native voice template record and offers two ways to read one. Instance getters and
 * setters work on a record's native handle, while static helpers inspect serialized record bytes
 * without building a record. Each static helper has an NBuffer overload, which passes the buffer's
 * handle, and a ByteBuffer overload, which passes the buffer together with its remaining byte
 * count as a NativeSize. Records are either created empty with a phrase id or parsed from a buffer
 * by the private create helpers. The static initializer binds the native functions and registers
 * the type with NTypeMap along with NSTemplate and NBiometricTypes.
 */
package com.pelnenor.biometrics;

import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.ShortByReference;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class NSRecord extends NObject implements Cloneable {

	private NSRecord(HNObject handle, boolean freeOnDispose) {
		super(handle, freeOnDispose);
	}

	/**
	 * Creates an empty record with phrase id 0.
	 */
	public NSRecord() {
		this(0);
	}

	public NSRecord(int phraseId) {
		this(create(phraseId), true);
	}

	/**
	 * Parses with options 0; the two-argument overload lets the caller pass other options.
	 */
	public NSRecord(NBuffer buffer) {
		this(create(buffer, 0), true);
	}

	public NSRecord(NBuffer buffer, int options) {
		this(create(buffer, options), true);
	}

	/**
	 * Parsing starts at the buffer's current position, and create advances that position by the
	 * number of bytes the native reader consumed.
	 */
	public NSRecord(ByteBuffer buffer) {
		this(create(buffer), true);
	}

	/**
	 * Validates serialized record bytes without creating a record. A null buffer throws
	 * NullPointerException with the message "buffer", and an invalid record surfaces as whatever
	 * NResult.check throws for the failing status.
	 */
	public static void check(NBuffer record) {
		if (record == null) {
			throw new NullPointerException("buffer");
		}
		NResult.check(NSRecordCheckN(record.getHandle()));
	}

	/**
	 * The length passed is remaining(), the bytes from position to limit, and nothing here moves
	 * the position.
	 */
	public static void check(ByteBuffer record) {
		if (record == null) {
			throw new NullPointerException("buffer");
		}
		NResult.check(NSRecordCheck(record, new NativeSize(record.remaining())));
	}

	/**
	 * Reads the CBEFF product type directly from serialized bytes held in an NBuffer; the other
	 * static getters follow the same null-check, native-call and check steps.
	 */
	public static short getCBEFFProductType(NBuffer record) {
		if (record == null) {
			throw new NullPointerException("buffer");
		}
		ShortByReference result = new ShortByReference();
		NResult.check(NSRecordGetCbeffProductTypeMemN(record.getHandle(), result));
		return result.getValue();
	}

	public static short getCBEFFProductType(ByteBuffer record) {
		if (record == null) {
			throw new NullPointerException("buffer");
		}
		ShortByReference result = new ShortByReference();
		NResult.check(NSRecordGetCbeffProductTypeMem(record, new NativeSize(record.remaining()), result));
		return result.getValue();
	}

	public static int getPhraseId(NBuffer record) {
		if (record == null) {
			throw new NullPointerException("buffer");
		}
		IntByReference result = new IntByReference();
		NResult.check(NSRecordGetPhraseIdMemN(record.getHandle(), result));
		return result.getValue();
	}

	public static int getPhraseId(ByteBuffer record) {
		if (record == null) {
			throw new NullPointerException("buffer");
		}
		IntByReference result = new IntByReference();
		NResult.check(NSRecordGetPhraseIdMem(record, new NativeSize(record.remaining()), result));
		return result.getValue();
	}

	public static byte getQuality(NBuffer record) {
		if (record == null) {
			throw new NullPointerException("buffer");
		}
		ByteByReference result = new ByteByReference();
		NResult.check(NSRecordGetQualityMemN(record.getHandle(), result));
		return result.getValue();
	}

	public static byte getQuality(ByteBuffer record) {
		if (record == null) {
			throw new NullPointerException("buffer");
		}
		ByteByReference result = new ByteByReference();
		NResult.check(NSRecordGetQualityMem(record, new NativeSize(record.remaining()), result));
		return result.getValue();
	}

	public static byte getSNR(NBuffer record) {
		if (record == null) {
			throw new NullPointerException("buffer");
		}
		ByteByReference result = new ByteByReference();
		NResult.check(NSRecordGetSnrMemN(record.getHandle(), result));
		return result.getValue();
	}

	public static byte getSNR(ByteBuffer record) {
		if (record == null) {
			throw new NullPointerException("buffer");
		}
		ByteByReference result = new ByteByReference();
		NResult.check(NSRecordGetSnrMem(record, new NativeSize(record.remaining()), result));
		return result.getValue();
	}

	/**
	 * The native size is narrowed to int with intValue before it is returned.
	 */
	public static int getSize(NBuffer record) {
		if (record == null) {
			throw new NullPointerException("buffer");
		}
		NativeSizeByReference result = new NativeSizeByReference();
		NResult.check(NSRecordGetSizeMemN(record.getHandle(), result));
		return result.getValue().intValue();
	}

	/**
	 * Measures from the buffer's position using remaining() as the available length; the position
	 * is left unchanged here.
	 */
	public static int getSize(ByteBuffer record) {
		if (record == null) {
			throw new NullPointerException("buffer");
		}
		NativeSizeByReference result = new NativeSizeByReference();
		NResult.check(NSRecordGetSizeMem(record, new NativeSize(record.remaining()), result));
		return result.getValue().intValue();
	}

	/**
	 * Instance getters read from this record's native handle. Each one throws through
	 * NResult.check on a failing status before its holder is read.
	 */
	public final short getCBEFFProductType() {
		ShortByReference result = new ShortByReference();
		NResult.check(NSRecordGetCbeffProductType(getHandle(), result));
		return result.getValue();
	}

	public final int getPhraseId() {
		IntByReference result = new IntByReference();
		NResult.check(NSRecordGetPhraseId(getHandle(), result));
		return result.getValue();
	}

	public byte getQuality() {
		ByteByReference result = new ByteByReference();
		NResult.check(NSRecordGetQuality(getHandle(), result));
		return result.getValue();
	}

	public byte getSNR() {
		ByteByReference result = new ByteByReference();
		NResult.check(NSRecordGetSnr(getHandle(), result));
		return result.getValue();
	}

	/**
	 * Reads a flag stored on the native record; setHasTextDependentFeatures writes the same flag.
	 */
	public final boolean hasTextDependentFeatures() {
		BooleanByReference result = new BooleanByReference();
		NResult.check(NSRecordGetHasTextDependentFeatures(getHandle(), result));
		return result.getValue();
	}

	public final boolean hasTextIndependentFeatures() {
		BooleanByReference result = new BooleanByReference();
		NResult.check(NSRecordGetHasTextIndependentFeatures(getHandle(), result));
		return result.getValue();
	}

	public final void setCBEFFProductType(short value) {
		NResult.check(NSRecordSetCbeffProductType(getHandle(), value));
	}

	public final void setHasTextDependentFeatures(boolean hasTextDependentFeatures) {
		NResult.check(NSRecordSetHasTextDependentFeatures(getHandle(), hasTextDependentFeatures));
	}

	public final void setHasTextIndependentFeatures(boolean hasTextIndependentFeatures) {
		NResult.check(NSRecordSetHasTextIndependentFeatures(getHandle(), hasTextIndependentFeatures));
	}

	public final void setPhraseId(int phraseId) {
		NResult.check(NSRecordSetPhraseId(getHandle(), phraseId));
	}

	public void setQuality(byte quality) {
		NResult.check(NSRecordSetQuality(getHandle(), quality));
	}

	public void setSNR(byte snr) {
		NResult.check(NSRecordSetSnr(getHandle(), snr));
	}

	/*
	 * Native code
	 */

	private static native int NSRecordCreate(int phraseId, HNObjectByReference sr);

	/**
	 * Returns a new handle for an empty record carrying the given phrase id; a failing status
	 * throws before the handle is read.
	 */
	private static HNObject create(int phraseId) {
		HNObjectByReference objReference = new HNObjectByReference();
		NResult.check(NSRecordCreate(phraseId, objReference));
		return objReference.getValue();
	}

	private static native int NSRecordCreateFromMemory(ByteBuffer buffer, NativeSize size, int options, NativeSizeByReference pReadSize, HNObjectByReference sr);

	/**
	 * Parses the buffer's remaining bytes with options 0, after rejecting a null buffer before any
	 * native call.
	 */
	private static HNObject create(ByteBuffer buffer) {
		if (buffer == null)
			throw new NullPointerException("buffer");
		HNObjectByReference objReference = new HNObjectByReference();
		NativeSizeByReference readSize = new NativeSizeByReference();
		// The position update sits in finally, so it runs whether or not the native call succeeds.
		// On success, if the reader reports 10 bytes consumed from a buffer at position 4, the
		// position becomes 14, ready for the next record.
		try {
			NResult.check(NSRecordCreateFromMemory(buffer, new NativeSize(buffer.remaining()), 0, readSize, objReference));
			return objReference.getValue();
		} finally {
			// Advance past the bytes consumed by the native reader
			((Buffer) buffer).position(buffer.position() + readSize.getValue().intValue());
		}
	}

	private static native int NSRecordCreateFromMemoryN(HNObject buffer, int options, NativeSizeByReference pReadSize, HNObjectByReference sr);

	/**
	 * Passes the NBuffer handle and the caller's options through. Unlike the ByteBuffer variant,
	 * no position is adjusted here.
	 */
	private static HNObject create(NBuffer buffer, int options) {
		if (buffer == null)
			throw new NullPointerException("buffer");
		HNObjectByReference objReference = new HNObjectByReference();
		NativeSizeByReference readSize = new NativeSizeByReference();
		NResult.check(NSRecordCreateFromMemoryN(buffer.getHandle(), options, readSize, objReference));
		return objReference.getValue();
	}

	private static native int NSRecordCheckN(HNObject record);

	private static native int NSRecordCheck(ByteBuffer record, NativeSize size);

	private static native int NSRecordGetCbeffProductType(HNObject sr, ShortByReference cbeffProductType);

	private static native int NSRecordGetCbeffProductTypeMem(ByteBuffer buffer, NativeSize size, ShortByReference cbeffProductType);

	private static native int NSRecordGetCbeffProductTypeMemN(HNObject buffer, ShortByReference cbeffProductType);

	private static native int NSRecordGetHasTextDependentFeatures(HNObject sr, BooleanByReference hasTextDependentFeatures);

	private static native int NSRecordGetHasTextIndependentFeatures(HNObject sr, BooleanByReference hasTextIndependentFeatures);

	private static native int NSRecordGetPhraseId(HNObject sr, IntByReference phraseId);

	private static native int NSRecordGetPhraseIdMem(ByteBuffer buffer, NativeSize size, IntByReference phraseId);

	private static native int NSRecordGetPhraseIdMemN(HNObject buffer, IntByReference phraseId);

	private static native int NSRecordGetQuality(HNObject sr, ByteByReference quality);

	private static native int NSRecordGetQualityMem(ByteBuffer buffer, NativeSize size, ByteByReference quality);

	private static native int NSRecordGetQualityMemN(HNObject buffer, ByteByReference quality);

	private static native int NSRecordGetSizeMem(ByteBuffer buffer, NativeSize size, NativeSizeByReference recordSize);

	private static native int NSRecordGetSizeMemN(HNObject buffer, NativeSizeByReference recordSize);

	private static native int NSRecordGetSnr(HNObject sr, ByteByReference snrRef);

	private static native int NSRecordGetSnrMem(ByteBuffer buffer, NativeSize size, ByteByReference snrRef);

	private static native int NSRecordGetSnrMemN(HNObject buffer, ByteByReference snrRef);

	private static native int NSRecordSetCbeffProductType(HNObject sr, short cbeffProductType);

	private static native int NSRecordSetHasTextDependentFeatures(HNObject sr, boolean hasTextDependentFeatures);

	private static native int NSRecordSetHasTextIndependentFeatures(HNObject sr, boolean hasTextIndependentFeatures);

	private static native int NSRecordSetPhraseId(HNObject sr, int phraseId);

	private static native int NSRecordSetQuality(HNObject sr, byte quality);

	private static native int NSRecordSetSnr(HNObject sr, byte snr);

	private static native int NSRecordTypeOf(HNObjectByReference pobjType);

	/**
	 * Asks the native library for this class's type object and wraps it as an NType, unreferencing
	 * the handle if wrapping throws.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference pobjType = new HNObjectByReference();
		NResult.check(NSRecordTypeOf(pobjType));
		HNObject valueHNObject = pobjType.getValue();
		NType type = null;
		try {
			type = NObject.fromHandle(valueHNObject, true, true, NType.class);
		} catch (Throwable e) {
			unref(valueHNObject);
			throw e;
		}
		unref(null);
		return type;
	}

	static {
		// Binds every native method declared in this class to the biometrics library before any of
		// them can run, and registers a factory that wraps native handles as NSRecord without
		// owning them.
		Native.register(NSRecord.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add((pobjType) -> NSRecordTypeOf(pobjType),
					NSRecord.class,
					(handle) -> new NSRecord(handle, false),
					NSTemplate.class,
					NBiometricTypes.class);
	}
}
