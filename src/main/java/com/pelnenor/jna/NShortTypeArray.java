package com.pelnenor.jna;

import com.pelnenor.lang.NShortType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Pointer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Represents an array of native <code>NShortType</code>s.
 */
public final class NShortTypeArray<E extends NShortType> extends NativeArray<E> {

	/**
	 * Constructor taking a single short. It wraps each 2-byte native value into an E.
	 */
	private Constructor<E> constructor;
	
	public NShortTypeArray(Class<E> elementClass, int count) {
		this(elementClass, count, NTypeMap.getShortTypeConstructor(elementClass));
	}

	public NShortTypeArray(Class<E> elementClass, int count, Constructor<E> constructor) {
		// Each element is one 2-byte short.
		super(elementClass, count, 2);
		
		// Rejected here because read could not build any element without it.
		if (constructor == null) {
			throw new NullPointerException("constructor");
		}
		this.constructor = constructor;
	}

	/**
	 * The external resource constructor. The created array owns <code>ptr</code>.<br>
	 * <b> WARNING!!!<br>
	 * Do not use if <code>ownsPtr</code> == <code>false</code> and memory is allocated with
	 * <code>calloc</code>!<br>
	 * </b>
	 * @param ptr Pointer to native array.
	 * @param count Number of elements in array.
	 * @throws IllegalArgumentException If <code>count</code> is negative.
	 */
	public NShortTypeArray(Class<E> elementClass, Pointer ptr, int count) {
		this(elementClass, ptr, count, true);
	}
	public NShortTypeArray(Class<E> elementClass, Pointer ptr, int count, boolean ownsPtr) {
		this(elementClass, ptr, count, ownsPtr, NTypeMap.getShortTypeConstructor(elementClass));
	}

	/**
	 * The external resource constructor. Set <code>ownsPtr</code> to false when native memory is shared with caller.<br>
	 * <b> WARNING!!!<br>
	 * Do not use if <code>ownsPtr</code> == <code>false</code> and memory is allocated with
	 * <code>calloc</code>!<br>
	 * </b>
	 * @param ptr Pointer to native array.
	 * @param count Number of elements in array.
	 * @throws IllegalArgumentException If <code>count</code> is negative.
	 */
	public NShortTypeArray(Class<E> elementClass, Pointer ptr, int count, boolean ownsPtr, Constructor<E> constructor) {
		super(elementClass, ptr, count, ownsPtr, 2);
		
		if (constructor == null) {
			throw new NullPointerException("constructor");
		}
		this.constructor = constructor;
	}

	/**
	 * Creates new array with specified <code>ShortType</code>s. If <code>types</code> equals to <code>null</code>, array of zero
	 * size is created. 
	 * @param types <code>ShortType</code>s to be stored.
	 */
	public NShortTypeArray(Class<E> elementClass, E[] types) {
		this(elementClass, types != null ? types.length : 0);

		if (types != null) {
			write(types);
		}
	}

	@Override
	protected void read(E[] types, int count) {
		for (int i = 0; i < count; i++) {
			// Element i is read from byte 2 * i. For example, i = 5 reads bytes 10 and 11.
			short shortValue = getShort(2 * i);
			try {
				types[i] = constructor.newInstance(shortValue);
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	protected void write(E[] types) {
		long offset = 0;
		for (NShortType type : types) {
			// A short slot has no null value, so null is rejected. Elements before it have already
			// been written.
			if (type == null) {
				throw new NullPointerException("One of values elements is NULL");
			}
			setShort(offset, type.getValue());
			offset += 2;
		}
	}
}
