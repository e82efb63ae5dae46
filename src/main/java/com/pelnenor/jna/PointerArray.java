/*
 * Stores Java Pointer values in a native array of pointer-sized slots, with allocation and element
 * count handled by the NativeArray base. read decodes each slot as a 4- or 8-byte integer, chosen
 * by Pointer.SIZE, and wraps it in a new Pointer. write encodes the given pointers back in order,
 * one Pointer.SIZE stride each.
 */
package com.pelnenor.jna;

import com.sun.jna.Pointer;

public final class PointerArray extends NativeArray<Pointer> {

	public PointerArray(int size) {
		super(Pointer.class, size, Pointer.SIZE);
	}

	public PointerArray(Pointer pointer, int size) {
		this(pointer, size, true);
	}

	public PointerArray(Pointer pointer, int size, boolean needsFree) {
		super(Pointer.class, pointer, size, needsFree, Pointer.SIZE);
	}

	public PointerArray(Pointer[] values) {
		// A null array produces an empty native array and nothing is written.
		this(values != null ? values.length : 0);
		if (values != null) {
			write(values);
		}
	}

	@Override
	protected void read(Pointer[] values, int size) {
		for (int i = 0; i < size; i++) {
			// Slot i starts at i * Pointer.SIZE bytes, so with 8-byte pointers element 3 is read
			// from offset 24.
			final long offset = i * Pointer.SIZE;
			long value;
			if (Pointer.SIZE == Integer.BYTES) {
				value = getInt(offset);
			} else {
				value = getLong(offset);
			}
			values[i] = new Pointer(value);
		}
	}

	@Override
	protected void write(Pointer[] values) {
		long offset = 0;
		for (Pointer value : values) {
			// A null element throws after the slots before it have already been written.
			if (value == null) {
				throw new NullPointerException("One of values elements is NULL");
			}
			final long actualValue = Pointer.nativeValue(value);
			if (Pointer.SIZE == Integer.BYTES) {
				// With 4-byte pointers an address must fit a signed int, so an out-of-range value
				// is rejected rather than truncated.
				if (actualValue < Integer.MIN_VALUE || actualValue > Integer.MAX_VALUE) {
					throw new IllegalArgumentException("One of values elements is less than minimal or greater than maximal value");
				}
				setInt(offset, (int) actualValue);
			} else {
				setLong(offset, actualValue);
			}
			offset += Pointer.SIZE;
		}
	}

}
