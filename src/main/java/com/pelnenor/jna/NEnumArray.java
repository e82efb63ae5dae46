/*
 * Stores enum constants as 32-bit codes, 4 bytes apart. write stores each constant's
 * NEnum.getValue(), and read passes each code to a static lookup method. That method comes from
 * NTypeMap.getEnumGetMethod unless one is supplied. Null elements are rejected on write.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Pointer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class NEnumArray<E extends Enum<E> & NEnum> extends NativeArray<E> {

	/**
	 * Static method taking an int code and returning the matching constant; called reflectively
	 * with no receiver.
	 */
	private Method getMethod;

	public NEnumArray(Class<E> elementClass, int count) {
		this(elementClass, count, NTypeMap.getEnumGetMethod(elementClass));
	}

	public NEnumArray(Class<E> elementClass, int count, Method getMethod) {
		super(elementClass, count, 4);
		if (getMethod == null) {
			throw new NullPointerException("getMethod");
		}
		this.getMethod = getMethod;
	}

	public NEnumArray(Class<E> elementClass, Pointer ptr, int count) {
		this(elementClass, ptr, count, true);
	}

	public NEnumArray(Class<E> elementClass, Pointer ptr, int count, boolean needsDispose) {
		this(elementClass, ptr, count, needsDispose, NTypeMap.getEnumGetMethod(elementClass));
	}

	public NEnumArray(Class<E> elementClass, Pointer ptr, int count, boolean needsDispose, Method getMethod) {
		super(elementClass, ptr, count, needsDispose, 4);
		if (getMethod == null) {
			throw new NullPointerException("getMethod");
		}
		this.getMethod = getMethod;
	}

	public NEnumArray(Class<E> elementClass, E[] values) {
		this(elementClass, values != null ? values.length : 0);
		if (values != null) {
			write(values);
		}
	}

	public NEnumArray(Class<E> elementClass, E[] values, Method getMethod) {
		this(elementClass, values != null ? values.length : 0, getMethod);
		if (values != null) {
			write(values);
		}
	}

	@Override
	protected void read(E[] values, int count) {
		for (int i = 0; i < count; i++) {
			// Element i is read from offset 4 * i, e.g. element 2 at 8.
			int value = getInt(4 * i);
			try {
				// The null target requires a static method; Class.cast then throws
				// ClassCastException if the result is not of the element type.
				values[i] = elementClass.cast(getMethod.invoke(null, value));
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
				setInt(offset, ((NEnum) value).getValue());
			}
			offset += 4;
		}
	}
}
