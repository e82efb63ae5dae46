/*
 * Stores NByteType values as one byte each: write copies getValue() into consecutive bytes, and
 * read rebuilds each element by passing its byte to a reflective constructor. The constructor
 * comes from NTypeMap.getByteTypeConstructor unless one is supplied, and a null one is rejected at
 * construction.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NByteType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Pointer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class NByteTypeArray<E extends NByteType> extends NativeArray<E> {

	/**
	 * Constructor taking the stored byte; invoked once per element on every read.
	 */
	private Constructor<E> constructor;

	public NByteTypeArray(Class<E> elementClass, int count) {
		this(elementClass, count, NTypeMap.getByteTypeConstructor(elementClass));
	}

	public NByteTypeArray(Class<E> elementClass, int count, Constructor<E> constructor) {
		super(elementClass, count, 1);
		if (constructor == null) {
			throw new NullPointerException("constructor");
		}
		this.constructor = constructor;
	}

	public NByteTypeArray(Class<E> elementClass, Pointer ptr, int count) {
		this(elementClass, ptr, count, true);
	}

	public NByteTypeArray(Class<E> elementClass, Pointer ptr, int count, boolean needsDispose) {
		this(elementClass, ptr, count, needsDispose, NTypeMap.getByteTypeConstructor(elementClass));
	}

	public NByteTypeArray(Class<E> elementClass, Pointer ptr, int count, boolean needsDispose, Constructor<E> constructor) {
		super(elementClass, ptr, count, needsDispose, 1);
		if (constructor == null) {
			throw new NullPointerException("constructor");
		}
		this.constructor = constructor;
	}

	public NByteTypeArray(Class<E> elementClass, E[] values) {
		this(elementClass, values != null ? values.length : 0);
		if (values != null) {
			write(values);
		}
	}

	@Override
	protected void read(E[] values, int count) {
		for (int i = 0; i < count; i++) {
			byte value = getByte(1 * i);
			try {
				// Reflection failures are rethrown as a RuntimeException wrapping the original, so
				// read declares no checked exceptions.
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
				// Throwing here leaves the slots before the null element already written.
				throw new NullPointerException("One of values elements is NULL");
			} else {
				setByte(offset, value.getValue());
			}
			// One byte per element, so element i lands at offset i.
			offset += 1;
		}
	}
}
