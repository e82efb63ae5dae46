/*
 * Stores ByteOrder values natively as 32-bit codes, converting with NIOTypes.getValue on write and
 * NIOTypes.getByteOrder on read.
 */
package com.pelnenor.jna;

import com.pelnenor.io.NIOTypes;
import com.sun.jna.Pointer;

import java.nio.ByteOrder;

public final class ByteOrderArray extends NativeArray<ByteOrder> {

	public ByteOrderArray(int count) {
		super(ByteOrder.class, count, 8);
	}

	public ByteOrderArray(Pointer ptr, int count) {
		this(ptr, count, true);
	}

	public ByteOrderArray(Pointer ptr, int count, boolean ownsPtr) {
		super(ByteOrder.class, ptr, count, ownsPtr, 8);
	}

	public ByteOrderArray(ByteOrder[] values) {
		this(values != null ? values.length : 0);
		if (values != null) {
			write(values);
		}
	}

	@Override
	protected void read(ByteOrder[] values, int count) {
		for (int i = 0; i < count; i++) {
			// Elements are 4 bytes apart, so element 2 is read from offset 8.
			values[i] = NIOTypes.getByteOrder(getInt(4 * i));
		}
	}

	@Override
	protected void write(ByteOrder[] values) {
		long offset = 0;
		for (ByteOrder value : values) {
			setInt(offset, NIOTypes.getValue(value));
			offset += 4;
		}
	}
}
