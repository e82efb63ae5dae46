package com.pelnenor.jna;

import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Pointer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Represents an array of native <code>NStructure</code>s.
 */
public final class NStructureArray<E, S extends NStructure<E>> extends NativeArray<E> {

	private final Class<S> structureClass;
	private boolean ownsValues;
	private Method disposeMethod;

	/**
	 * Element size is measured by creating one scratch structure and reading its size, so S needs
	 * an accessible no-argument constructor. The size is narrowed to int.
	 */
	private static <E, S extends NStructure<E>> int elementSize(Class<S> structClass) {
		if (structClass == null) {
			throw new NullPointerException("structureClass");
		}
		try {
			S structure = structClass.newInstance();
			try {
				return (int) structure.size();
			} finally {
				// The scratch structure is only needed for its size and is disposed right away.
				structure.dispose();
			}
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public NStructureArray(Class<E> elementClass, Class<S> structureClass, int count) {
		this(elementClass, structureClass, count, true);
	}

	public NStructureArray(Class<E> elementClass, Class<S> structureClass, int count, boolean ownsValues) {
		this(elementClass, structureClass, count, ownsValues, NTypeMap.getStructureDisposeMethod(structureClass));
	}

	public NStructureArray(Class<E> elementClass, Class<S> structureClass, int count, boolean ownsValues, Method disposeMethod) {
		super(elementClass, count, elementSize(structureClass));

		this.structureClass = structureClass;
		this.ownsValues = ownsValues;
		this.disposeMethod = disposeMethod;
	}

	/**
	 * The external resource constructor. The created array owns <code>ptr</code> and its values.<br>
	 * <b> WARNING!!!<br>
	 * Do not use if <code>ownsPtr</code> == <code>false</code> and memory is allocated with
	 * <code>calloc</code>!<br>
	 * </b>
	 * @param ptr Pointer to native array.
	 * @param count Number of items to put into array.
	 * @throws IllegalArgumentException If <code>count</code> is negative.
	 */
	public NStructureArray(Class<E> elementClass, Class<S> structureClass, Pointer ptr, int count) {
		this(elementClass, structureClass, ptr, count, true, true);
	}

	/**
	 * The external resource constructor. Set <code>ownsPtr</code> to false when native memory is shared with caller.<br>
	 * <b> WARNING!!!<br>
	 * Do not use if <code>ownsPtr</code> == <code>false</code> and memory is allocated with
	 * <code>calloc</code>!<br>
	 * </b>
	 * @param ptr Pointer to native array.
	 * @param count Number of items to put into array.
	 * @param ownsPtr If <b>true</b> array ptr is allocated by Java and native array memory will be cleared and freed when java object
	 * is gc'ed. In other case parameter should be <b>false</b>.
	 * @param ownsValues If the elements of the array are owned by it.
	 * @throws IllegalArgumentException If <code>count</code> is negative.
	 */
	public NStructureArray(Class<E> elementClass, Class<S> structureClass, Pointer ptr, int count, boolean ownsPtr, boolean ownsValues) {
		this(elementClass, structureClass, ptr, count, ownsPtr, ownsValues, NTypeMap.getStructureDisposeMethod(structureClass));
	}

	/**
	 * The external resource constructor. Set <code>ownsPtr</code> to false when native memory is shared with caller.<br>
	 * <b> WARNING!!!<br>
	 * Do not use if <code>ownsPtr</code> == <code>false</code> and memory is allocated with
	 * <code>calloc</code>!<br>
	 * </b>
	 * @param ptr Pointer to native array.
	 * @param count Number of items to put into array.
	 * @param ownsPtr If <b>true</b> array ptr is allocated by Java and native array memory will be cleared and freed when java object
	 * is gc'ed. In other case parameter should be <b>false</b>.
	 * @param ownsValues If the elements of the array are owned by it.
	 * @param disposeMethod Provides the means to dispose the structure.
	 * @throws IllegalArgumentException if <code>count</code> is negative.
	 */
	public NStructureArray(Class<E> elementClass, Class<S> structureClass, Pointer ptr, int count, boolean ownsPtr, boolean ownsValues, Method disposeMethod) {
		super(elementClass, ptr, count, ownsPtr, elementSize(structureClass));

		this.structureClass = structureClass;
		this.ownsValues = ownsValues;
		this.disposeMethod = disposeMethod;
	}

	/**
	 * Creates new array with specified structures. If <code>structures</code> is <code>null</code>,
	 * array of zero size is created. Array <b>is not</b> disposing structures nor acquires memory resources associated with them.
	 * <b>You need to free memory used by them by yourself.</b> Acquires memory source for demaged copy of array, which is freed in
	 * <code>dispose</code>.
	 * @param elementClass The Java class of array elements.
	 * @param structureClass The Java class of structure.
	 * @param structures <code>NStructure</code>s to put into array.
	 */
	public NStructureArray(Class<E> elementClass, Class<S> structureClass, E[] structures) {
		this(elementClass, structureClass, structures, NTypeMap.getStructureDisposeMethod(structureClass));
	}

	/**
	 * Creates new array with specified structures. If <code>structures</code> is <code>null</code>,
	 * array of zero size is created. Array is not disposing structures nor acquires memory resources associated with them.
	 * Acquires memory source for demaged copy of array, which is freed in <code>dispose</code>.
	 * @param elementClass The Java class of array elements.
	 * @param structureClass The Java class of structure.
	 * @param structures <code>NStructure</code>s to put into array.
	 * @param disposeMethod Provides the means to dispose the structure.
	 */
	public NStructureArray(Class<E> elementClass, Class<S> structureClass, E[] structures, Method disposeMethod) {
		// ownsValues is true, so the content copied in by write is disposed together with the
		// array.
		this(elementClass, structureClass, structures != null ? structures.length : 0, true, disposeMethod);

		if (structures != null) {
			write(structures);
		}
	}

	@Override
	protected void dispose(boolean disposing) {
		// With ownsValues, each element's content is disposed in place by the static disposeMethod
		// before super.dispose releases the block.
		if (ownsValues && disposeMethod != null) {
			// A separate Pointer is advanced so that this object's own address is never moved.
			Pointer pointer = new Pointer(Pointer.nativeValue(this));
			for (int i = 0; i < count; i++) {
				try {
					disposeMethod.invoke(null, pointer);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e);
				}
				// Steps one element at a time. For example, with elementSize 16 the elements are
				// at base, base + 16 and base + 32.
				Pointer.nativeValue(pointer, Pointer.nativeValue(pointer) + elementSize);
			}
		}
		super.dispose(disposing);
	}

	@Override
	protected void read(E[] elements, int count) {
		try {
			Pointer pointer = new Pointer(Pointer.nativeValue(this));
			// A single scratch structure is reused for every element.
			NStructure<E> structure = structureClass.newInstance();
			// The flag is cleared so that disposing the scratch does not free content that still
			// belongs to the native array.
			structure.needsDisposeContent = false;
			try {
				for (int i = 0; i < count; i++) {
					// The element's bytes are copied into the scratch before being converted to E.
					NCore.copy(structure, pointer, elementSize);
					elements[i] = structure.getObject();
					Pointer.nativeValue(pointer, Pointer.nativeValue(pointer) + elementSize);
				}
			} finally {
				structure.dispose();
			}
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void write(E[] elements) {
		try {
			Pointer pointer = new Pointer(Pointer.nativeValue(this));
			NStructure<E> structure = structureClass.newInstance();
			try {
				// Walks elements.length, not count. setObjectArray checks that it does not exceed
				// count.
				for (int i = 0; i < elements.length; i++) {
					// setObject would dispose earlier content, but the flag was cleared after the
					// previous copy, so content already stored in the array is left alone.
					structure.setObject(elements[i]);
					// Ownership of the new content passes to the native array once its bytes are
					// copied there.
					structure.needsDisposeContent = false;
					NCore.copy(pointer, structure, elementSize);
					Pointer.nativeValue(pointer, Pointer.nativeValue(pointer) + elementSize);
				}
			} finally {
				// The flag is false here, so only the scratch's own memory is released.
				structure.dispose();
			}
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
