/*
 * Marshals an array of Java arrays into a native block of object handles, one pointer-sized slot
 * per element. write converts each value with NArray.fromArray, calls NObject.ref on its handle
 * and stores the handle's pointer, then disposes the temporary wrapper. read wraps each slot in an
 * NArray, converts it back with NArray.toArray and disposes that wrapper. A null element becomes a
 * null pointer, and a null pointer reads back as null.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NArray;
import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;

public final class ArrayArray extends NObjectArrayBase<Object> {

	public ArrayArray(int count) {
		this(count, true);
	}

	public ArrayArray(int count, boolean needsDispose) {
		super(Object.class, count, needsDispose);
	}

	public ArrayArray(Pointer ptr, int count) {
		this(ptr, count, true, true);
	}

	public ArrayArray(Pointer ptr, int count, boolean ownsPtr, boolean needsDispose) {
		super(Object.class, ptr, count, ownsPtr, needsDispose);
	}

	public ArrayArray(Object[] values) {
		this(values != null ? values.length : 0, true);
		if (values != null) {
			write(values);
		}
	}

	@Override
	protected void read(Object[] values, int count) {
		for (int i = 0; i < count; i++) {
			// Slot i sits at byte offset Pointer.SIZE * i, so with 8-byte pointers slot 3 starts
			// at 24.
			HNObject handle = new HNObject(getPointer(Pointer.SIZE * i));
			if (HNObject.NULL.equals(handle)) {
				values[i] = null;
			} else {
				NArray narray = NObject.fromHandle(handle, false, false, NArray.class);
				try {
					values[i] = NArray.toArray(narray);
				} finally {
					if (narray != null) {
						narray.dispose();
					}
				}
			}
		}
	}

	@Override
	protected void write(Object[] values) {
		long offset = 0;
		for (Object value : values) {
			if (value == null) {
				setPointer(offset, Pointer.NULL);
			} else {
				NArray narray = NArray.fromArray(value);
				try {
					NObject.ref(narray.getHandle());
					setPointer(offset, narray.getHandle().getPointer());
				} finally {
					if (narray != null) {
						narray.dispose();
					}
				}
			}
			offset += Pointer.SIZE;
		}
	}
}
