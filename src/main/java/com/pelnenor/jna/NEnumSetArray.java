/*
 * Stores EnumSets as 32-bit codes, 4 bytes apart. write packs each set into an int with
 * NTypes.getValue, and read turns each int back into a set through a static method. That method is
 * found with NTypeMap.getEnumGetSetMethod unless one is supplied. Null sets are rejected on write.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EnumSet;

public final class NEnumSetArray<E extends Enum<E> & NEnum> extends NativeArray<EnumSet<E>> {

	/**
	 * Static method mapping an int code to an EnumSet; invoked reflectively with a null receiver.
	 */
	private Method getSetMethod;

	public NEnumSetArray(Class<E> elementClass, int count) {
		this(elementClass, count, NTypeMap.getEnumGetSetMethod(elementClass));
	}

	public NEnumSetArray(Class<E> elementClass, int count, Method getSetMethod) {
		// EnumSet.class is a raw Class<EnumSet>, so it is cast through Class<?> to fit the generic
		// parameter; the stored element class is therefore EnumSet itself, not the enum.
		super((Class<EnumSet<E>>) (Class<?>) EnumSet.class, count, 4);
		if (getSetMethod == null) {
			throw new NullPointerException("getSetMethod");
		}
		this.getSetMethod = getSetMethod;
	}

	public NEnumSetArray(Class<E> elementClass, Pointer ptr, int count) {
		this(elementClass, ptr, count, true);
	}

	public NEnumSetArray(Class<E> elementClass, Pointer ptr, int count, boolean needsDispose) {
		this(elementClass, ptr, count, needsDispose, NTypeMap.getEnumGetSetMethod(elementClass));
	}

	public NEnumSetArray(Class<E> elementClass, Pointer ptr, int count, boolean needsDispose, Method getSetMethod) {
		super((Class<EnumSet<E>>) (Class<?>) EnumSet.class, ptr, count, needsDispose, 4);
		if (getSetMethod == null) {
			throw new NullPointerException("getSetMethod");
		}
		this.getSetMethod = getSetMethod;
	}

	public NEnumSetArray(Class<E> enumClass, EnumSet<E>[] values) {
		this(enumClass, values != null ? values.length : 0);
		if (values != null) {
			write(values);
		}
	}

	public NEnumSetArray(Class<E> enumClass, EnumSet<E>[] values, Method getSetMethod) {
		this(enumClass, values != null ? values.length : 0, getSetMethod);
		if (values != null) {
			write(values);
		}
	}

	@Override
	protected void read(EnumSet<E>[] values, int count) {
		for (int i = 0; i < count; i++) {
			int value = getInt(4 * i);
			try {
				// The cast checks only that the result is an EnumSet, not which enum its members
				// belong to.
				values[i] = elementClass.cast(getSetMethod.invoke(null, value));
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	protected void write(EnumSet<E>[] values) {
		long offset = 0;
		for (EnumSet<E> value : values) {
			if (value == null) {
				// Slots before a null set have already been written when this throws.
				throw new NullPointerException("One of values elements is NULL");
			} else {
				setInt(offset, NTypes.getValue(value));
			}
			offset += 4;
		}
	}
}
