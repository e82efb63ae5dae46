/*
 * Holds a native array of string handles, one pointer-sized slot per element, on top of
 * NativeArray. write turns each Java string into a handle through a temporary NStringWrapper and
 * stores a cloned handle, or a null pointer for a null string. read turns each slot back into a
 * Java string or null. When ownsHandles is set, dispose frees the element handles through
 * NTypes.freeStringElements before the base releases the array memory.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;

public final class StringArray extends NativeArray<String> {

	/**
	 * Decides whether dispose also frees the string handles stored in the slots, separately from
	 * whether the array memory itself is freed.
	 */
	private final boolean ownsHandles;

	public StringArray(int size) {
		this(size, true);
	}

	public StringArray(int size, boolean ownsHandles) {
		super(String.class, size, Pointer.SIZE);
		NCore.clear(this, size());
		this.ownsHandles = ownsHandles;
	}

	public StringArray(Pointer pointer, int size) {
		this(pointer, size, true, true);
	}

	public StringArray(Pointer pointer, int size, boolean needsFree, boolean ownsHandles) {
		super(String.class, pointer, size, needsFree, Pointer.SIZE);
		this.ownsHandles = ownsHandles;
	}

	public StringArray(String[] values) {
		this(values != null ? values.length : 0, true);
		if (values != null) {
			write(values);
		}
	}

	@Override
	protected void dispose(boolean disposing) {
		// Element handles are released before super.dispose, while the array that holds them is
		// still valid.
		if (ownsHandles) {
			NTypes.freeStringElements(this, count);
		}
		super.dispose(disposing);
	}

	@Override
	protected void read(String[] values, int size) {
		for (int i = 0; i < size; i++) {
			final HNString handle = new HNString(getPointer(i * Pointer.SIZE));
			// A null slot maps back to a null Java string, which matches how write stores nulls.
			if (HNString.NULL.equals(handle)) {
				values[i] = null;
			} else {
				values[i] = NTypes.toString(handle);
			}
		}
	}

	@Override
	protected void write(String[] values) {
		long offset = 0;
		for (String value : values) {
			if (value == null) {
				setPointer(offset, Pointer.NULL);
			} else {
				final NStringWrapper wrapper = new NStringWrapper(value);
				try {
					// The slot gets the result of NTypes.clone rather than the wrapper's own
					// handle, because the wrapper is disposed right after in the finally block.
					setPointer(offset, NTypes.clone(wrapper.getHandle()).getPointer());
				} finally {
					wrapper.dispose();
				}
			}
			offset += Pointer.SIZE;
		}
	}

}
