package com.pelnenor.jna;

import com.sun.jna.Pointer;

/**
 * Wrapper around native array of NativeSize values.
 */
public final class NativeSizeArray extends NativeArray<NativeSize> {

	/**
	 * When true, values are treated as unsigned sizes. Negatives are rejected on write, and on
	 * 4-byte platforms raw ints are zero-extended on read.
	 */
	private boolean isUnsigned;

	/**
	 * The value constructor. A new blank array of append size will be allocated.
	 * @param count Number of items to allocate.
	 * @param isUnsigned if unsigned values is needing unssigned representing or not
	 * @throws IllegalArgumentException If <code>count</code> is negative.
	 */
	public NativeSizeArray(int count, boolean isUnsigned) {
		// NativeSize.SIZE is the platform size width, either 4 or 8 bytes.
		super(NativeSize.class, count, NativeSize.SIZE);
		this.isUnsigned = isUnsigned;
	}

	/**
	 * The external resource constructor. The created array owns <code>ptr</code>.<br>
	 * <b> WARNING!!!<br>
	 * Do not use if <code>ownsPtr</code> == <code>false</code> and memory is allocated with
	 * <code>calloc</code>!<br>
	 * </b>
	 * @param ptr Pointer to native array.
	 * @param count Number of elements in array.
	 * @param isUnsigned if unsigned values is needing unsigned representing or not
	 * @throws IllegalArgumentException If <code>count</code> is negative.
	 */
	public NativeSizeArray(Pointer ptr, int count, boolean isUnsigned) {
		this(ptr, count, true, isUnsigned);
	}

	/**
	 * The external resource constructor. Set <code>ownsPtr</code> to false when native memory is shared with caller.<br>
	 * <b> WARNING!!!<br>
	 * Do not use if <code>ownsPtr</code> == <code>false</code> and memory is allocated with
	 * <code>calloc</code>!<br>
	 * </b>
	 * @param ptr Pointer to native array.
	 * @param count Number of elements in array.
	 * @param ownsPtr If <b>true</b> array ptr is allocated by Java and native array memory will be cleared and freed when java object
	 * is gc'ed. In other case parameter should be <b>false</b>.
	 * @param isUnsigned if unsigned values is neeeding unsigned representing or not
	 * @throws IllegalArgumentException If <code>count</code> is negative.
	 */
	public NativeSizeArray(Pointer ptr, int count, boolean ownsPtr, boolean isUnsigned) {
		super(NativeSize.class, ptr, count, ownsPtr, NativeSize.SIZE);
		this.isUnsigned = isUnsigned;
	}

	/**
	 * Creates new array with specified <code>int</code>s. If <code>values</code> equal to <code>null</code>, array of zero size is
	 * created.
	 * @param values <code>int</code>s to be stored.
	 * @param isUnsigned if unsigned values is needing unsigned representing or not
	 */
	public NativeSizeArray(int[] values, boolean isUnsigned) {
		this(values != null ? values.length : 0, isUnsigned);
		if (values != null) {
			write(values);
		}
	}

	/**
	 * Creates new array with specified <code>long</code>s. If <code>values</code> equal to <code>null</code>, array of zero size is
	 * created.
	 * @param values <code>long</code>s to be stored.
	 * @param isUnsigned if unsigned values is neeeding unsigned representing or not
	 */
	public NativeSizeArray(long[] values, boolean isUnsigned) {
		this(values != null ? values.length : 0, isUnsigned);

		if (values != null) {
			write(values);
		}
	}

	/**
	 * Creates new array with specified NativeSize. If <code>values</code> equal to <code>null</code>, array of zero size is created.
	 * @param values NativeSize to be stored.
	 * @param isUnsigned if unsigned values is needing unsigned representing or not
	 */
	public NativeSizeArray(NativeSize[] values, boolean isUnsigned) {
		this(values != null ? values.length : 0, isUnsigned);

		if (values != null) {
			write(values);
		}
	}

	/**
	 * Every value must fit a Java int. If it does not, ArithmeticException is thrown and elements
	 * before it are already filled.
	 */
	private void read(int[] values, int count) {
		for (int i = 0; i < count; i++) {
			if (NativeSize.SIZE == 4) {
				values[i] = getInt(i * NativeSize.SIZE);
				if (isUnsigned) {
					// In unsigned mode a negative raw int stands for a value of 2^31 or more,
					// which an int cannot hold.
					if (values[i] < 0) {
						throw new ArithmeticException();
					}
				}
			} else {
				long value = getLong(i * NativeSize.SIZE);
				// 64-bit values outside the int range are rejected, for example 3,000,000,000. In
				// unsigned mode any negative value is rejected as well.
				if ((isUnsigned ? (value < 0) : (value < Integer.MIN_VALUE)) ||
						(value > Integer.MAX_VALUE)) {
					throw new ArithmeticException();
				}
				values[i] = (int) value;
			}
		}
	}

	private void read(long[] values, int count) {
		for (int i = 0; i < count; i++) {
			if (NativeSize.SIZE == 4) {
				values[i] = getInt(i * NativeSize.SIZE);
				if (isUnsigned) {
					// Zero-extends the raw 32 bits. For example, a raw -1 becomes 4,294,967,295.
					values[i] &= 0xFFFF_FFFFL;
				}
			} else {
				values[i] = getLong(i * NativeSize.SIZE);
			}
			// After masking, this can fire only for 8-byte values with the top bit set.
			if (isUnsigned) {
				if (values[i] < 0) {
					throw new ArithmeticException();
				}
			}
		}
	}

	/**
	 * An int always fits. On 8-byte platforms setLong sign-extends, so in signed mode -1 is stored
	 * as all ones.
	 */
	private void write(int[] values) {
		long offset = 0;
		for (int value : values) {
			if (isUnsigned) {
				if (value < 0) {
					throw new IllegalArgumentException("One of values elements is less than zero");
				}
			}
			if (NativeSize.SIZE == 4) {
				setInt(offset, value);
			} else {
				setLong(offset, value);
			}
			offset += NativeSize.SIZE;
		}
	}

	private void write(long[] values) {
		long offset = 0;
		for (long value : values) {
			if (NativeSize.SIZE == 4) {
				// With 4-byte sizes the allowed range is 0 to 0xFFFFFFFF when unsigned, otherwise
				// the int range.
				if ((isUnsigned ? (value < 0) : (value < Integer.MIN_VALUE)) ||
					(value > (isUnsigned ? 0xFFFFFFFFL : Integer.MAX_VALUE))) {
					throw new IllegalArgumentException("One of values elements is less than minimal or greater than " +
										"maximal value");
				}
				// The cast keeps the low 32 bits. For example, 4,000,000,000 is stored with the
				// bit pattern of -294,967,296.
				setInt(offset, (int) value);
			} else {
				// With 8-byte sizes every long fits. Unsigned mode only forbids negatives, so
				// values above Long.MAX_VALUE cannot be written.
				if (isUnsigned) {
					if (value < 0) {
						throw new IllegalArgumentException("One of values elements is less than zero");
					}
				}
				setLong(offset, value);
			}
			offset += NativeSize.SIZE;
		}
	}

	/**
	 * Fill passed array with elements of the array.
	 * @param arrayInts elements of NativeSize array to be filled.
	 * @param length number of elements to be filled.
	 * @exception NullPointerException if <code>array</code> equals to <code>null</code>.
	 * @exception IllegalArgumentException if <code>length</code> is greater then this instance <code>count</code>.
	 */
	public void getIntArray(int[] arrayInts, int length) {
		if (arrayInts == null) {
			throw new NullPointerException("array");
		}
		if (count < length) {
			throw new IllegalArgumentException("count is greater than instance count");
		}
		if (arrayInts.length < length) {
			throw new IllegalArgumentException("array.length is less than count");
		}
		read(arrayInts, length);
	}

	/**
	 * Reads new array of NativeSize elements. {@code count} is used as length.
	 * @return <code>NativeSize</code> array of elements.
	 */
	public int[] getIntArray() {
		return getIntArray(count);
	}

	/**
	 * Reads new array of NativeSize elements with specified length.
	 * @param length Size of new array.
	 * @return <code>NativeSize</code> array of elements.
	 */
	public int[] getIntArray(int length) {
		int[] result = new int[length];
		read(result, length);
		return result;
	}

	/**
	 * Fill passed array with elements of the array.
	 * @param arrayLongs elements of NativeSize array to be filled.
	 * @param length number of elements to be filled.
	 * @exception NullPointerException if <code>array</code> equals to <code>null</code>.
	 * @exception IllegalArgumentException if <code>length</code> is greater then this instance <code>count</code>.
	 */
	public void getLongArray(long[] arrayLongs, int length) {
		if (arrayLongs == null) {
			throw new NullPointerException("array");
		}
		if (count < length) {
			throw new IllegalArgumentException("count is greater than instance count");
		}
		if (arrayLongs.length < length) {
			throw new IllegalArgumentException("array.length is less than count");
		}
		read(arrayLongs, length);
	}

	/**
	 * Reads new array of NativeSize elements with {@code count} length.
	 * @return <code>NativeSize</code> array of elements.
	 */
	public long[] getLongArray() {
		return getLongArray(count);
	}

	/**
	 * Reads new array of NativeSize elements with specified length.
	 * @param length Size of new array.
	 * @return <code>NativeSize</code> array of elements.
	 */
	public long[] getLongArray(int length) {
		long[] result = new long[length];
		read(result, length);
		return result;
	}

	@Override
	protected void read(NativeSize[] values, int count) {
		for (int i = 0; i < count; i++) {
			long value;
			if (NativeSize.SIZE == 4) {
				value = getInt(i * NativeSize.SIZE);
				if (isUnsigned) {
					// Same zero-extension as the long path, so a raw -1 reads back as
					// 4,294,967,295.
					value &= 0xFFFF_FFFFL;
				}
			} else {
				value = getLong(i * NativeSize.SIZE);
			}
			if (isUnsigned) {
				if (value < 0) {
					throw new ArithmeticException();
				}
			}
			values[i] = new NativeSize(value);
		}
	}

	@Override
	protected void write(NativeSize[] values) {
		long offset = 0;
		for (NativeSize value : values) {
			// A null element throws NullPointerException, and elements before it have already been
			// written.
			if (value == null) {
				throw new NullPointerException("One of values elements is NULL");
			}
			long longValue = value.longValue();

			if (NativeSize.SIZE == 4) {
				// Same range rules as write(long[]), applied to each NativeSize's long value.
				if ((isUnsigned ? (longValue < 0) : (longValue < Integer.MIN_VALUE)) ||
					(longValue > (isUnsigned ? 0xFFFFFFFFL : Integer.MAX_VALUE))) {
						throw new IllegalArgumentException("One of values elements is less than minimal or greater than " +
								"maximal value");

					}
				setInt(offset, (int) longValue);
			} else {
				if (isUnsigned) {
					if (longValue < 0) {
						throw new IllegalArgumentException("One of values elements is less than zero");
					}
				}
				setLong(offset, longValue);
			}
			offset += NativeSize.SIZE;
		}
	}
}
