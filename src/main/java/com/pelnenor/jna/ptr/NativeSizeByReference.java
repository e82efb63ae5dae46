/*
 * Holds a NativeSize in a buffer of NativeSize.SIZE bytes for by-reference calls. Both accessors
 * pick a 4-byte int or an 8-byte long access from NativeSize.SIZE, and any other size throws a
 * RuntimeException.
 */
package com.pelnenor.jna.ptr;

import com.pelnenor.jna.NativeSize;
import com.sun.jna.ptr.ByReference;

public final class NativeSizeByReference extends ByReference {

	public NativeSizeByReference() {
		this(new NativeSize(0L));
	}

	public NativeSizeByReference(NativeSize value) {
		super(NativeSize.SIZE);
		setValue(value);
	}

	public NativeSize getValue() {
		if (NativeSize.SIZE == Integer.BYTES) {
			int value = getPointer().getInt(0);
			return new NativeSize(value);
		} else if (NativeSize.SIZE == Long.BYTES) {
			long value = getPointer().getLong(0);
			return new NativeSize(value);
		} else {
			throw new RuntimeException("GCCLong has to be either 4 or 8 bytes.");
		}
	}

	/**
	 * A null value throws NullPointerException from intValue or longValue, including when passed
	 * to the constructor.
	 */
	public void setValue(NativeSize value) {
		if (NativeSize.SIZE == Integer.BYTES) {
			getPointer().setInt(0, value.intValue());
		} else if (NativeSize.SIZE == Long.BYTES) {
			getPointer().setLong(0, value.longValue());
		} else {
			throw new RuntimeException("GCCLong has to be either 4 or 8 bytes.");
		}
	}

}
