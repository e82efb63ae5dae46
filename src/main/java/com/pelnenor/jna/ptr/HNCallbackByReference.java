/*
 * Holds one pointer-sized slot for passing an HNCallback handle by reference. setValue stores the
 * callback's pointer, or null for a null callback. getValue always returns a new HNCallback, even
 * around a null pointer.
 */
package com.pelnenor.jna.ptr;

import com.pelnenor.jna.HNCallback;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;

public final class HNCallbackByReference extends ByReference {

	public HNCallbackByReference() {
		this(null);
	}

	public HNCallbackByReference(HNCallback value) {
		super(Native.POINTER_SIZE);
		setValue(value);
	}

	public final HNCallback getValue() {
		final Pointer pointer = getPointer().getPointer(0);
		return new HNCallback(pointer);
	}

	public final void setValue(HNCallback value) {
		getPointer().setPointer(0, value == null ? null : value.getPointer());
	}

}
