/*
 * Unsigned integer sized to the platform's size_t, for native sizes and counts. The no-argument
 * form is zero.
 */
package com.pelnenor.jna;

import com.sun.jna.IntegerType;
import com.sun.jna.Native;

/**
 * Native size_t.
 */
public class NativeSize extends IntegerType {

	private static final long serialVersionUID = 1L;

	public static final int SIZE = Native.SIZE_T_SIZE;

	public NativeSize() {
		this(0);
	}

	public NativeSize(long value) {
		super(SIZE, value, true);
	}
}
