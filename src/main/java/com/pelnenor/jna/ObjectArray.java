package com.pelnenor.jna;

import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NValue;
import com.sun.jna.Pointer;

/**
 * Array of native object handles whose elements are converted to and from NValue.
 */
public final class ObjectArray extends NObjectArrayBase<Object> {

	/**
	 * The value constructor. A new blank native array of append size will be allocated. Created array will own its handles and return newly allocated objects.
	 * @param count Number of items to create.
	 * @throws IllegalArgumentException If <code>count</code> is negative.
	 */
	public ObjectArray(int count) {
		this(count, true);
	}

	/**
	 * The value constructor. A new blank native array of append size will be allocated.
	 * @param count Number of items to create.
	 * @param ownsHandles If array owns its handles.
	 * @throws IllegalArgumentException If <code>count</code> is negative.
	 */
	public ObjectArray(int count, boolean ownsHandles) {
		super(Object.class, count, ownsHandles);
	}

	/**
	 * The external resource constructor. Set <code>ownsPtr</code> to false when native memory is shared with caller.<br>
	 * <b> WARNING!!!<br>
	 * Do not use if <code>ownsPtr</code> == <code>false</code> and memory is allocated with
	 * <code>calloc</code>!<br>
	 * </b> Created array will own its pointer and handles.
	 * @param ptr Pointer to native array.
	 * @param count Number of elements in native array.
	 */
	public ObjectArray(Pointer ptr, int count) {
		this(ptr, count, true, true);
	}

	/**
	 * The external resource constructor. Set <code>ownsPtr</code> or <code>ownsHandles</code> to false when native memory is
	 * shared with caller.<br>
	 * <b> WARNING!!!<br>
	 * Do not use if <code>ownsPtr</code> == <code>false</code> and memory is allocated with
	 * <code>calloc</code>!<br>
	 * </b>
	 * @param ptr Pointer to native array.
	 * @param count Number of object pointers in native array.
	 * @param ownsPtr If <b>true</b> array ptr is allocated by Java and native array memory will be cleared and freed when
	 * java object is gc'ed. In other case parameter should be <b>false</b>.
	 * @param ownsHandles If array owns its handles.
	 */
	public ObjectArray(Pointer ptr, int count, boolean ownsPtr, boolean ownsHandles) {
		super(Object.class, ptr, count, ownsPtr, ownsHandles);
	}

	/**
	 * Creates new array with specified objects. If <code>objects</code> equal to <code>null</code>,
	 * array of zero size is created. Each object is stored as a handle of a newly created <code>NValue</code>.
	 * @param objects Objects to be stored.
	 */
	public ObjectArray(Object[] objects) {
		// ownsHandles is true, so the references taken in write belong to the array.
		this(objects != null ? objects.length : 0, true);

		if (objects != null) {
			write(objects);
		}
	}

	@Override
	protected void read(Object[] objects, int count) {
		for (int i = 0; i < count; i++) {
			// Slot i starts at byte i * Pointer.SIZE.
			HNObject value = new HNObject(getPointer(i * Pointer.SIZE));
			if (HNObject.NULL.equals(value)) {
				objects[i] = null;
			} else {
				// The wrapper is created with ownsHandles false and no caching. It is disposed
				// right after conversion, so only the converted Java value is kept.
				NValue tmp = NObject.fromHandle(value, false, false, NValue.class);
				try {
					objects[i] = NValue.toObject(tmp);
				} finally {
					if (tmp != null) {
						tmp.dispose();
					}
				}
			}
		}
	}

	@Override
	protected void write(Object[] objects) {
		long offset = 0;
		for (Object item : objects) {
			if (item == null) {
				setPointer(offset, Pointer.NULL);
			} else {
				// A fresh NValue is created for every non-null element.
				NValue tmp = NValue.fromObject(item);
				try {
					// The reference is taken before the temporary wrapper is disposed. The array
					// slot holds that reference.
					NObject.ref(tmp.getHandle());
					setPointer(offset, tmp.getHandle().getPointer());
				} finally {
					// The temporary wrapper is disposed even if storing the pointer fails.
					if (tmp != null) {
						tmp.dispose();
					}
				}
			}
			offset += Pointer.SIZE;
		}
	}
}
