package com.pelnenor.jna;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Array;

/**
 * Base for fixed-size native arrays holding count elements of elementSize bytes each, stored
 * contiguously.
 */
public abstract class NativeArray<E> extends NMemory {

	protected final Class<E> elementClass;
	final protected int elementSize;
	protected int count;

	/**
	 * The value constructor. A new blank array of append size will be allocated.
	 * @param count Number of elements.
	 * @param elementSize Size of element in bytes.
	 * @throws IllegalArgumentException If <code>count</code> is negative or <code>elementSize</code> is less than one.
	 */
	public NativeArray(Class<E> elementClass, int count, int elementSize) {
		// size() runs before the superclass constructor, so a bad count or elementSize throws
		// before any memory is allocated.
		super(size(count, elementSize));
		if (elementClass == null) {
			throw new NullPointerException("elementClass");
		}
		this.elementClass = elementClass;
		this.count = count;
		this.elementSize = elementSize;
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
	 * @param elementSize Size of element in bytes.
	 * @throws IllegalArgumentException If <code>count</code> is negative or <code>elementSize</code> is less than one.
	 */
	public NativeArray(Class<E> elementClass, Pointer ptr, int count, boolean ownsPtr, int elementSize) {
		super(ptr, size(count, elementSize), ownsPtr);
		if (elementClass == null) {
			throw new NullPointerException("elementClass");
		}
		this.elementClass = elementClass;
		this.count = count;
		this.elementSize = elementSize;
	}

	private static long size(int count, int elementSize) {
		if (count < 0) {
			throw new IllegalArgumentException("count is less than zero");
		}
		if (elementSize < 1) {
			throw new IllegalArgumentException("elementSize is less than one");
		}
		// Multiplied as long so large products do not overflow int. For example, 300,000,000 * 8 =
		// 2,400,000,000, which is above Integer.MAX_VALUE.
		return (long) count * (long) elementSize;
	}

	protected abstract void read(E[] elements, int count);

	protected abstract void write(E[] elements);

	public final int length() {
		return count;
	}

	/**
	 * Reads new array of elements with specified length.
	 * @param length Size of new array.
	 * @return Array of elements.
	 */
	public E[] getObjectArray(int length) {
		@SuppressWarnings("unchecked")
		E[] elements = (E[]) Array.newInstance(elementClass, length);
		read(elements, length);
		return elements;
	}

	/**
	 * Reads new array of elements. {@code count} is used as length.
	 * @return array of elements.
	 */
	public final E[] getObjectArray() {
		return getObjectArray(count);
	}

	/**
	 * Fill passed array with elements of the array.
	 * @param elements elements of array to be filled.
	 * @param length number of elements to be filled.
	 * @throws NullPointerException if {@code elements} equals to {@code null}.
	 * @throws IllegalArgumentException If {@code length} is greater than this instance {@code count} or {@code elements.length}.
	 */
	public final void getObjectArray(E[] elements, int length) {
		if (elements == null) {
			throw new NullPointerException("array");
		}
		// Both bounds are required: reading past count leaves the native block, and exceeding
		// elements.length leaves the Java array.
		if (count < length) {
			throw new IllegalArgumentException("count is greater than instance count");
		}
		if (elements.length < length) {
			throw new IllegalArgumentException("array.length is less than count");
		}
		read(elements, length);
	}

	/**
	 * Writes elements of supplied array.
	 * @param elements Array to write.
	 * @return Length of the supplied array, zero if it is {@code null}.
	 * @exception IllegalArgumentException If {@code elements.length} is greater than {@code count}.
	 */
	public final int setObjectArray(E[] elements) {
		int length = elements == null ? 0 : elements.length;

		// After release or detach there is no block. Nothing is written, but the input length is
		// still returned.
		if (peer == 0) {
			return length;
		}

		// A null or empty input leaves native memory untouched.
		if (length != 0) {
			if (length > count) {
				throw new IllegalArgumentException("array length is greater than instance count");
			}
			write(elements);
		}

		return length;
	}

	public Pointer release() {
		// Only an owned block may be handed over. A block that has already been released (peer
		// zero) passes through.
		if (!ownsPtr && peer != 0) {
			throw new UnsupportedOperationException("NativeArray does not own ptr");
		}
		Pointer tmp = new Pointer(peer);
		// The block now belongs to the caller, and this object no longer refers to it.
		peer = 0;
		ownsPtr = false;
		count = 0;
		size = 0;
		return tmp;
	}

	public void detach(PointerByReference rValues, IntByReference rCount) {
		if (rValues == null) {
			throw new NullPointerException("rValues");
		}
		if (rCount == null) {
			throw new NullPointerException("rCount");
		}

		// count is read before release() resets it to zero.
		rCount.setValue(count);
		rValues.setValue(release());
	}
}
