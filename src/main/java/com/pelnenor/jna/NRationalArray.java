package com.pelnenor.jna;

import com.pelnenor.lang.NRational;
import com.sun.jna.Pointer;

/**
 * Represents an array of native <code>NRational</code>s.
 */
public final class NRationalArray extends NativeArray<NRational> {

	/**
	 * When true, numerator and denominator must both be non-negative, both when written and when
	 * read. Each is kept as a signed 32-bit int.
	 */
	private boolean isUnsigned;

	/**
	 * The value constructor. A new blank array of append size will be allocated.
	 * @param count Number of items to allocate.
	 * @param isUnsigned If unsigned values needings unsigned representing or not
	 * @throws IllegalArgumentException If <code>count</code> is negative.
	 */

	public NRationalArray(int count, boolean isUnsigned) {
		// Each element takes 8 bytes: the numerator int at offset 0 and the denominator int at
		// offset 4.
		super(NRational.class, count, 8);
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
	 * @param isUnsigned If unsigned values needings unsigned representing or not
	 * @throws IllegalArgumentException If <code>count</code> is negative.
	 */
	public NRationalArray(Pointer ptr, int count, boolean isUnsigned) {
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
	 * @param isUnsigned If unsigned values needings unsigned representing or not
	 * @throws IllegalArgumentException If <code>count</code> is negative.
	 */
	public NRationalArray(Pointer ptr, int count, boolean ownsPtr, boolean isUnsigned) {
		super(NRational.class, ptr, count, ownsPtr, 8);
		this.isUnsigned = isUnsigned;
	}

	/**
	 * Creates new array with specified <code>NRational</code>s. If <code>rationals</code> equals to <code>null</code>, array of
	 * zero size is created. If unsigned ignoring with unsigned representing
	 * @param values <code>NRational</code>s to be stored.
	 * @param isUnsigned If unsigned values needings unsigned representing or not
	 */
	public NRationalArray(NRational[] values, boolean isUnsigned) {
		this(values != null ? values.length : 0, isUnsigned);
		if (values != null) {
			write(values);
		}
	}

	@Override
	protected void read(NRational[] values, int count) {
		for (int i = 0; i < count; i++) {
			// Elements are filled in place, so every slot of values up to count must already hold
			// an NRational. A null slot throws NullPointerException.
			NRational ref = values[i];
			// Element i starts at byte i * 8. For example, element 3 has its numerator at byte 24
			// and its denominator at byte 28.
			int tmp = i * 8;
			ref.numerator = getInt(tmp);
			values[i].denominator = getInt(tmp + 4);
			if (isUnsigned) {
				// In unsigned mode a negative field is rejected with ArithmeticException instead
				// of being returned.
				if ((values[i].numerator < 0) || (values[i].denominator < 0)) {
					throw new ArithmeticException();
				}
			}
		}
	}

	@Override
	protected void write(NRational[] values) {
		long offset = 0;
		// A null element throws NullPointerException, and elements before it have already been
		// written.
		for (NRational item : values) {
			if (isUnsigned) {
				if ((item.numerator < 0) || (item.denominator < 0)) {
					throw new IllegalArgumentException("One of the values elements has negative numerator or denominator");
				}
			}
			setInt(offset, item.numerator);
			setInt(4 + offset, item.denominator);
			offset += 8;
		}
	}
}
