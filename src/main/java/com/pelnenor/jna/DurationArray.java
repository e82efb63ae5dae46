/*
 * Marshals durations as 64-bit native values, 8 bytes apart, converting with
 * NTypes.toNativeDuration on write and NTypes.toDuration on read. Both primitive long[] and boxed
 * Long[] are supported. The private long overloads back the long[] constructor and the
 * getLongArray methods, while the overridden Long[] pair serves the generic array path.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;

public final class DurationArray extends NativeArray<Long> {

	public DurationArray(int count) {
		super(Long.class, count, 8);
	}

	public DurationArray(Pointer ptr, int count) {
		this(ptr, count, true);
	}

	public DurationArray(Pointer ptr, int count, boolean needsDispose) {
		super(Long.class, ptr, count, needsDispose, 8);
	}

	public DurationArray(long[] values) {
		this(values != null ? values.length : 0);
		if (values != null) {
			write(values);
		}
	}

	public DurationArray(Long[] values) {
		this(values != null ? values.length : 0);
		if (values != null) {
			write(values);
		}

	}

	private void read(long[] values, int count) {
		for (int i = 0; i < count; i++) {
			values[i] = NTypes.toDuration(getLong(8 * i));
		}
	}

	private void write(long[] values) {
		long offset = 0;
		for (long value : values) {
			setLong(offset, NTypes.toNativeDuration(value));
			offset += 8;
		}
	}

	/**
	 * Fills a caller-supplied array after checking that it is non-null, that count does not exceed
	 * this array's element count and that the array is long enough.
	 */
	public void getLongArray(long[] array, int count) {
		if (array == null) {
			throw new NullPointerException("array");
		}
		if (this.count < count) {
			throw new IllegalArgumentException("count is greater than instance count");
		}
		if (array.length < count) {
			throw new IllegalArgumentException("array.length is less than count");
		}
		read(array, count);
	}

	public long[] getLongArray() {
		return getLongArray(count);
	}

	/**
	 * Allocates a new array of exactly count elements and fills it from offset 0.
	 */
	public long[] getLongArray(int count) {
		long[] array = new long[count];
		read(array, count);
		return array;
	}

	@Override
	protected void read(Long[] values, int count) {
		for (int i = 0; i < count; i++) {
			values[i] = NTypes.toDuration(getLong(8 * i));
		}
	}

	@Override
	protected void write(Long[] values) {
		long offset = 0;
		for (Long value : values) {
			setLong(offset, NTypes.toNativeDuration(value));
			offset += 8;
		}
	}
}
