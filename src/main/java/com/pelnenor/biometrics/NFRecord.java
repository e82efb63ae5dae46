/*
 * Wraps a native fingerprint record. A record built from an NBuffer goes through create, which
 * asks the native library to build it from the buffer and hands the new handle to the constructor
 * with claimHandle true. The static block also registers a factory that wraps existing handles,
 * and getQuality reads the record's quality.
 */
package com.pelnenor.biometrics;

import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;

/**
 * Java wrapper over a native fingerprint record.
 */
public final class NFRecord extends NObject implements Cloneable {

	static {
		Native.register(NFRecord.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NFRecordTypeOf(hType);
			}
		}, NFRecord.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NFRecord(handle, false);
			}
		}, NFTemplate.class);
	}

	private static native int NFRecordTypeOf(HNObjectByReference typePointer);
	private static native int NFRecordCreateFromMemoryN(HNObject buffer, int flags, NativeSizeByReference recordSize, HNObjectByReference record);
	private static native int NFRecordGetQuality(HNObject record, ByteByReference value);

	private static HNObject create(NBuffer buffer) {
		// Checking here gives a named NullPointerException before buffer.getHandle is reached.
		if (buffer == null) throw new NullPointerException("buffer");
		HNObjectByReference handleRef = new HNObjectByReference();
		// This code does not keep the size that the native call reports through sizeRef.
		NativeSizeByReference sizeRef = new NativeSizeByReference();
		// Flags are passed as 0, and the result code goes through NResult.check before the handle
		// is read.
		NResult.check(NFRecordCreateFromMemoryN(buffer.getHandle(), 0, sizeRef, handleRef));
		return handleRef.getValue();
	}

	/**
	 * Creates a record from the bytes of a buffer.
	 */
	public NFRecord(NBuffer buffer) {
		// create runs before the superclass constructor, so a null buffer fails before any NObject
		// is made.
		this(create(buffer), true);
	}

	private NFRecord(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NFRecordTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Gets the quality of the record, 0 to 255.
	 */
	public short getQuality() {
		ByteByReference value = new ByteByReference();
		NResult.check(NFRecordGetQuality(getHandle(), value));
		// Masking the signed byte gives 0 to 255; for example, -1 becomes 255.
		return (short) (value.getValue() & 0xFF);
	}
}
