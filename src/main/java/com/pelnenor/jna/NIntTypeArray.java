/*
 * Stores NIntType values as 32-bit ints, 4 bytes apart: write copies getValue() into each slot,
 * and read rebuilds each element by passing the int to a reflective constructor. That constructor
 * defaults to NTypeMap.getIntTypeConstructor, and a null one is rejected at construction.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NIntType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Pointer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class NIntTypeArray<E extends NIntType> extends NativeArray<E> {

	/**
	 * Constructor called once per element on every read, with the stored int as its only argument.
	 */
	private Constructor<E> constructor;

	public NIntTypeArray(Class<E> elementClass, int count) {
		this(elementClass, count, NTypeMap.getIntTypeConstructor(elementClass));
	}

	public NIntTypeArray(Class<E> elementClass, int count, Constructor<E> constructor) {
		super(elementClass, count, 4);
		if (constructor == null) {
			throw new NullPointerException("constructor");
		}
		this.constructor = constructor;
	}

	public NIntTypeArray(Class<E> elementClass, Pointer ptr, int count) {
		this(elementClass, ptr, count, true);
	}

	public NIntTypeArray(Class<E> elementClass, Pointer ptr, int count, boolean needsDispose) {
		this(elementClass, ptr, count, needsDispose, NTypeMap.getIntTypeConstructor(elementClass));
	}

	public NIntTypeArray(Class<E> elementClass, Pointer ptr, int count, boolean needsDispose, Constructor<E> constructor) {
		super(elementClass, ptr, count, needsDispose, 4);
		if (constructor == null) {
			throw new NullPointerException("constructor");
		}
		this.constructor = constructor;
	}

	public NIntTypeArray(Class<E> elementClass, E[] values) {
		this(elementClass, values != null ? values.length : 0);
		if (values != null) {
			write(values);
		}
	}

	@Override
	protected void read(E[] values, int count) {
		for (int i = 0; i < count; i++) {
			// Element i is at offset 4 * i, e.g. element 3 at 12.
			int value = getInt(4 * i);
			try {
				// Reflection failures are rethrown wrapped in a RuntimeException.
				values[i] = constructor.newInstance(value);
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
	protected void write(E[] values) {
		long offset = 0;
		for (E value : values) {
			if (value == null) {
				// Slots before a null element have already been written when this throws.
				throw new NullPointerException("One of values elements is NULL");
			} else {
				setInt(offset, value.getValue());
			}
			offset += 4;
		}
	}
}
