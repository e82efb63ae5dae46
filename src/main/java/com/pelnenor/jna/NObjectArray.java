package com.pelnenor.jna;

import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;

/**
 * Native array of object handles with one pointer-sized slot per element. Null elements are stored
 * as NULL pointers and read back as null.
 */
public final class NObjectArray<E extends NObject> extends NObjectArrayBase<E> {

	private final boolean cache;

	/**
	 * The value constructor. A new blank native array of append size will be allocated. Created array will own its handles and return newly allocated objects.
	 * @param elementClass The Java class of array elements.
	 * @param count Number of items to create.
	 * @throws IllegalArgumentException If <code>count</code> is negative.
	 */
	public NObjectArray(Class<E> elementClass, int count) {
		this(elementClass, count, true, false);
	}

	/**
	 * The value constructor. A new blank native array of append size will be allocated.
	 * @param elementClass The Java class of array elements.
	 * @param count Number of items to create.
	 * @param ownsHandles If array owns its handles.
	 * @param cache Determines if created/getted <code>NObject</code>s should be cached.
	 * @throws IllegalArgumentException If <code>count</code> is negative.
	 */
	public NObjectArray(Class<E> elementClass, int count, boolean ownsHandles, boolean cache) {
		super(elementClass, count, ownsHandles);

		this.cache = cache;
	}

	/**
	 * The external resource constructor. Set <code>ownsPtr</code> to false when native memory is shared with caller.<br>
	 * <b> WARNING!!!<br>
	 * Do not use if <code>ownsPtr</code> == <code>false</code> and memory is allocated with
	 * <code>calloc</code>!<br>
	 * </b> Created array will own its handles and return newly allocated objects.
	 * @param elementClass The Java class of array elements.
	 * @param ptr Pointer to native array.
	 * @param count Number of elements in native array.
	 */
	public NObjectArray(Class<E> elementClass, Pointer ptr, int count) {
		this(elementClass, ptr, count, true, true, false);
	}

	/**
	 * The external resource constructor. Set <code>ownsPtr</code> or <code>ownsHandles</code> to false when native memory is
	 * shared with caller.<br>
	 * <b> WARNING!!!<br>
	 * Do not use if <code>ownsPtr</code> == <code>false</code> and memory is allocated with
	 * <code>calloc</code>!<br>
	 * </b>
	 * @param elementClass The Java class of array elements.
	 * @param ptr Pointer to native array.
	 * @param count Number of object pointers in native array.
	 * @param ownsPtr If <b>true</b> array ptr is allocated by Java and native array memory will be cleared and freed when
	 * java object is gc'ed. In other case parameter should be <b>false</b>.
	 * @param ownsHandles If array owns its handles.
	 * @param cache Determines if created/getted <code>NObject</code>s should be cached.
	 */
	public NObjectArray(Class<E> elementClass, Pointer ptr, int count, boolean ownsPtr, boolean ownsHandles, boolean cache) {
		super(elementClass, ptr, count, ownsPtr, ownsHandles);

		this.cache = cache;
	}

	/**
	 * Creates new array with specified objects. If <code>objects</code> equal to <code>null</code>,
	 * array of zero size is created. Array is not disposing <code>objects</code> nor acquires memory
	 * resources associated with them. Elements are stored as handles which can be only freed once.
	 * @param elementClass The Java class of array elements.
	 * @param objects Handles to <code>NObject</code>s, to be stored.
	 */
	public NObjectArray(Class<E> elementClass, E[] objects) {
		this(elementClass, objects != null ? objects.length : 0, true, false);

		if (objects != null) {
			write(objects);
		}
	}

	@Override
	protected void read(E[] objects, int count) {
		for (int i = 0; i < count; i++) {
			// Slot i starts at byte i * Pointer.SIZE. For example, i = 2 is at byte 16 with 8-byte
			// pointers.
			HNObject value = new HNObject(getPointer(i * Pointer.SIZE));
			if (HNObject.NULL.equals(value)) {
				objects[i] = null;
			} else {
				// When the array owns its handles, an extra reference is taken so the returned
				// wrapper holds its own reference and the array keeps the one in the slot.
				if (ownsHandles) {
					NObject.ref(value);
				}
				E tmp = null;
				try {
					tmp = NObject.fromHandle(value, ownsHandles, cache, elementClass);
					objects[i] = tmp;
				} finally {
					// If fromHandle threw or produced nothing, the extra reference taken above is
					// dropped so it does not leak.
					if (ownsHandles && tmp == null) {
						NObject.unref(value);
					}
				}
			}
		}
	}

	@Override
	protected void write(E[] objects) {
		long offset = 0;
		for (NObject item : objects) {
			final Pointer pointer;
			if (item == null) {
				pointer = Pointer.NULL;
			} else {
				// The slot gets a reference of its own, separate from the one held by the caller's
				// object.
				NObject.ref(item.getHandle());
				pointer = item.getHandle().getPointer();
			}
			setPointer(offset, pointer);
			offset += Pointer.SIZE;
		}
	}
}
