package com.pelnenor.biometrics;

import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.ShortByReference;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Java wrapper around a native record handle. Every call goes to the native library, and any
 * failing result code becomes an exception through NResult.check.
 */
public class NLRecord extends NObject implements Cloneable {

	static {
		// Binds the private native methods declared below to the biometrics library. It must run
		// before any of them is called, and the static initializer ensures this on first use of
		// the class.
		Native.register(NLRecord.class, NBiometrics.NATIVE_LIBRARY);
		// Registers the native type query and a handle factory, so handles returned from native
		// code are wrapped as NLRecord. Those wrappers are created with disposable set to false.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference objectRef) {
				return NLRecordTypeOf(objectRef);
			}
		}, NLRecord.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject hObject) {
				return new NLRecord(hObject, false);
			}
		}, NLTemplate.class, NBiometricTypes.class, NBiometricEngineTypes.class);
	}

	/**
	 * disposable is passed to NObject. Public constructors pass true because they create the
	 * handle themselves.
	 */
	private NLRecord(HNObject arg, boolean disposable) {
		super(arg, disposable);
	}

	/**
	 * Creates new instance of empty {@link NLRecord} object.
	 */
	public NLRecord() {
		// Uses record format 0.
		this(0);
	}

	/**
	 * Creates new instance of empty {@link NLRecord} object.
	 * @param recordFormat
	 */
	public NLRecord(int recordFormat) {
		this(create(recordFormat), true);
	}

	/**
	 * Creates {@link NLRecord} from provided {@link NLRecord}.
	 * @param template instance of {@link NLRecord}
	 * @param recordSize The maximum available size of template
	 */
	public NLRecord(NLRecord template, NTemplateSize recordSize) {
		// Same as the three-argument form with record format 0.
		this(create(template, recordSize, 0), true);
	}

	/**
	 * Creates {@link NLRecord} from provided {@link NLRecord}.
	 * @param template instance of {@link NLRecord}
	 * @param recordSize The maximum available size of template
	 * @param recordFormat
	 */
	public NLRecord(NLRecord template, NTemplateSize recordSize, int recordFormat) {
		this(create(template, recordSize, recordFormat), true);
	}

	/**
	 * Gets {@link NLRecord} from provided memory {@link Buffer}.
	 * @param buffer Buffer with template.
	 * @throws NullPointerException
	 */
	public NLRecord(NBuffer buffer) {
		// Uses a maxRecordSize of 0.
		this(create(buffer, 0), true);
	}

	/**
	 * Gets {@link NLRecord} from provided memory {@link Buffer}.
	 * @param buffer Buffer with template.
	 * @param maxRecordSize
	 * @throws NullPointerException
	 */
	public NLRecord(NBuffer buffer, int maxRecordSize) {
		this(create(buffer, maxRecordSize), true);
	}

	/**
	 * Gets {@link NLRecord} from provided memory {@link Buffer}.
	 * @param buffer Buffer with template.
	 * @throws NullPointerException
	 */
	public NLRecord(ByteBuffer buffer) {
		// Reads from the current position and advances the buffer past the bytes the record
		// occupies.
		this(create(buffer), true);
	}

	/**
	 * Checks provided memory {@link Buffer} for compatibility.
	 * @param buffer Buffer with template.
	 * @throws NullPointerException
	 */
	public static void check(NBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		NResult.check(NLRecordCheckN(buffer.getHandle()));
	}

	/**
	 * Checks provided memory {@link Buffer} for compatibility.
	 * @param buffer Buffer with template.
	 * @throws NullPointerException
	 */
	public static void check(ByteBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		// Only the bytes between position and limit are passed. This method does not move the
		// position.
		NResult.check(NLRecordCheck(buffer, new NativeSize(buffer.remaining())));
	}

	private static HNObject create(int recordFormat) {
		HNObjectByReference handleRef = new HNObjectByReference();
		NResult.check(NLRecordCreate(recordFormat, handleRef));
		return handleRef.getValue();
	}

	private static HNObject create(NLRecord template, NTemplateSize recordSize, int recordFormat) {
		HNObjectByReference handleRef = new HNObjectByReference();
		// template and recordSize are dereferenced without a null check, so null fails here with a
		// plain NullPointerException.
		NResult.check(NLRecordCreateFromNLRecord(template.getHandle(), recordSize.getValue(), recordFormat, handleRef));
		return handleRef.getValue();
	}

	private static HNObject create(NBuffer buffer, int maxRecordSize) {
		if (buffer == null) throw new NullPointerException("buffer");
		HNObjectByReference handleRef = new HNObjectByReference();
		NativeSizeByReference sizeRef = new NativeSizeByReference();
		NResult.check(NLRecordCreateFromMemoryN(buffer.getHandle(), maxRecordSize, sizeRef, handleRef));
		return handleRef.getValue();
	}

	private static HNObject create(ByteBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		HNObjectByReference handleRef = new HNObjectByReference();
		NativeSizeByReference sizeRef = new NativeSizeByReference();
		// The finally block moves the position past the bytes the native reader reports as
		// consumed, even when the check throws. This lets records stored back to back in one
		// buffer be read in turn. Example: position 10 with 120 bytes consumed gives position 130.
		try {
			// The buffer size is remaining(), and maxRecordSize is 0.
			NResult.check(NLRecordCreateFromMemory(buffer, new NativeSize(buffer.remaining()), 0, sizeRef, handleRef));
		} finally {
			// Advance past the bytes consumed by the native reader
			((Buffer) buffer).position(buffer.position() + sizeRef.getValue().intValue());
		}
		return handleRef.getValue();
	}

	/**
	 * Gets Cbeff product type of provided memory {@link Buffer}.
	 * @param buffer Buffer with template.
	 * @throws NullPointerException
	 */
	public static short getCBEFFProductType(NBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		ShortByReference value = new ShortByReference();
		NResult.check(NLRecordGetCbeffProductTypeMemN(buffer.getHandle(), value));
		return value.getValue();
	}

	/**
	 * Gets Cbeff product type of provided memory {@link Buffer}.
	 * @param buffer Buffer with template.
	 * @throws NullPointerException
	 */
	public static short getCBEFFProductType(ByteBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		ShortByReference value = new ShortByReference();
		NResult.check(NLRecordGetCbeffProductTypeMem(buffer, new NativeSize(buffer.remaining()), value));
		return value.getValue();
	}

	/**
	 * Gets overall quality of provided memory {@link Buffer} containing {@link NLRecord}.
	 * @param buffer Buffer with template.
	 * @throws NullPointerException
	 * @return quality.
	 */
	public static short getQuality(NBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		ByteByReference value = new ByteByReference();
		NResult.check(NLRecordGetQualityMemN(buffer.getHandle(), value));
		// The native quality is an unsigned byte. The mask keeps it in 0..255, so byte -1 is
		// returned as 255, not -1.
		return (short) (value.getValue() & 0xFF);
	}

	/**
	 * Gets quality of provided memory {@link Buffer} containing {@link NLRecord}.
	 * @param buffer Buffer with template.
	 * @throws NullPointerException
	 * @return quality.
	 */
	public static short getQuality(ByteBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		ByteByReference value = new ByteByReference();
		NResult.check(NLRecordGetQualityMem(buffer, new NativeSize(buffer.remaining()), value));
		return (short) (value.getValue() & 0xFF);
	}

	/**
	 * Gets size of provided memory {@link Buffer} containing {@link NLRecord}
	 * @param buffer Buffer with template.
	 * @throws NullPointerException
	 */
	public static int getSize(NBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		NativeSizeByReference sizeRef = new NativeSizeByReference();
		NResult.check(NLRecordGetSizeMemN(buffer.getHandle(), sizeRef));
		// intValue keeps only the low 32 bits of the native size.
		return sizeRef.getValue().intValue();
	}

	/**
	 * Gets size of provided memory {@link Buffer} containing {@link NLRecord}
	 * @param buffer Buffer with template.
	 * @throws NullPointerException
	 */
	public static int getSize(ByteBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		NativeSizeByReference sizeRef = new NativeSizeByReference();
		NResult.check(NLRecordGetSizeMem(buffer, new NativeSize(buffer.remaining()), sizeRef));
		return sizeRef.getValue().intValue();
	}

	/**
	 * Gets native type of this class.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference handleRef = new HNObjectByReference();
		NResult.check(NLRecordTypeOf(handleRef));
		HNObject hType = handleRef.getValue();
		NType type;
		// If wrapping the type handle fails, the handle is released before the error is rethrown
		// so it is not leaked.
		try {
			type = fromHandle(hType, true, true, NType.class);
		} catch (Throwable e) {
			unref(hType);
			throw e;
		}
		unref(null);
		return type;
	}

	/**
	 * Gets CBEFF product type ID of this record.
	 * @return CBEFF product type of this record.
	 */
	public final short getCBEFFProductType() {
		ShortByReference value = new ShortByReference();
		NResult.check(NLRecordGetCbeffProductType(getHandle(), value));
		return value.getValue();
	}

	/**
	 * Gets quality of this record.
	 *
	 * @return quality of this record.
	 */
	public final short getQuality() {
		ByteByReference value = new ByteByReference();
		NResult.check(NLRecordGetQuality(getHandle(), value));
		// Masked like the static getQuality, so a stored byte of -56 reads as 200.
		return (short) (value.getValue() & 0xFF);
	}

	/**
	 * Sets CBEFF product type ID of this record.
	 *
	 * @param value CBEFF product type of this record.
	 */
	public final void setCBEFFProductType(short value) {
		NResult.check(NLRecordSetCbeffProductType(getHandle(), value));
	}

	/**
	 * Sets the quality of this record ([0..255]).
	 *
	 * @param value quality of this record.
	 */
	public final void setQuality(short value) {
		// The cast below keeps only the low 8 bits. Without this check, 256 would be sent as 0.
		// Values 128..255 become negative Java bytes (200 becomes -56) and getQuality reads them
		// back unchanged.
		if (value < 0 || value > 0xFF) throw new IllegalArgumentException("quality must be in range [0..255].");
		NResult.check(NLRecordSetQuality(getHandle(), (byte) value));
	}

	/**
	 * Native entry points bound by Native.register. Each returns a result code. The ByteBuffer
	 * forms take an explicit size because the native side gets no Java limit.
	 */
	private static native int NLRecordCheck(ByteBuffer buffer, NativeSize size);
	private static native int NLRecordCheckN(HNObject template);
	private static native int NLRecordCreate(int recordFormat, HNObjectByReference template);
	private static native int NLRecordCreateFromMemory(ByteBuffer buffer, NativeSize bufferSize, int maxRecordSize, NativeSizeByReference recordSize, HNObjectByReference template);
	private static native int NLRecordCreateFromMemoryN(HNObject buffer, int maxRecordSize, NativeSizeByReference recordSize, HNObjectByReference template);
	private static native int NLRecordCreateFromNLRecord(HNObject nLRecord, int recordSize, int recordFormat, HNObjectByReference record);
	private static native int NLRecordGetCbeffProductType(HNObject template, ShortByReference value);
	private static native int NLRecordGetCbeffProductTypeMem(ByteBuffer buffer, NativeSize size, ShortByReference value);
	private static native int NLRecordGetCbeffProductTypeMemN(HNObject buffer, ShortByReference value);
	private static native int NLRecordGetQuality(HNObject template, ByteByReference value);
	private static native int NLRecordGetQualityMem(ByteBuffer buffer, NativeSize size, ByteByReference value);
	private static native int NLRecordGetQualityMemN(HNObject buffer, ByteByReference value);
	private static native int NLRecordGetSizeMem(ByteBuffer buffer, NativeSize bufferSize, NativeSizeByReference size);
	private static native int NLRecordGetSizeMemN(HNObject buffer, NativeSizeByReference recordSize);
	private static native int NLRecordSetCbeffProductType(HNObject template, short value);
	private static native int NLRecordSetQuality(HNObject template, byte value);
	private static native int NLRecordTypeOf(HNObjectByReference typePtr);

}
