/*
 * Marshals Dates as 64-bit native values, 8 bytes apart, converting each one through NTypes in
 * both directions.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;

import java.util.Date;

public final class DateArray extends NativeArray<Date> {

	/**
	 * Fixed at construction and passed to every conversion, so reads and writes interpret
	 * timestamps with the same UTC setting.
	 */
	private boolean isUTC;

	public DateArray(int count, boolean isUTC) {
		super(Date.class, count, 8);
		this.isUTC = isUTC;
	}

	public DateArray(Pointer ptr, int count, boolean isUTC) {
		this(ptr, count, true, isUTC);
	}

	public DateArray(Pointer ptr, int count, boolean freeElements, boolean isUTC) {
		super(Date.class, ptr, count, freeElements, 8);
		this.isUTC = isUTC;
	}

	public DateArray(Date[] values, boolean isUTC) {
		this(values != null ? values.length : 0, isUTC);
		if (values != null) {
			write(values);
		}
	}

	@Override
	protected void read(Date[] values, int count) {
		for (int i = 0; i < count; i++) {
			// Element i is at offset 8 * i, e.g. element 3 at 24.
			values[i] = NTypes.toDate(getLong(8 * i), isUTC);
		}
	}

	@Override
	protected void write(Date[] values) {
		long offset = 0;
		for (Date value : values) {
			setLong(offset, NTypes.toNativeDate(value, isUTC));
			offset += 8;
		}
	}
}
