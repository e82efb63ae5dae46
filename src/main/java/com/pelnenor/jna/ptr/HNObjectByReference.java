/*
 * Holds one pointer-sized slot that native calls fill with an object handle. A null argument
 * stores a null pointer, and getValue always returns a new HNObject wrapping whatever pointer the
 * slot holds.
 */
package com.pelnenor.jna.ptr;

import com.pelnenor.jna.HNObject;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;

public final class HNObjectByReference extends ByReference {

	public HNObjectByReference() {
		this(null);
	}

	public HNObjectByReference(HNObject value) {
		super(Native.POINTER_SIZE);
		setValue(value);
	}

	public final HNObject getValue() {
		final Pointer pointer = getPointer().getPointer(0);
		return new HNObject(pointer);
	}

	public final void setValue(HNObject value) {
		getPointer().setPointer(0, value == null ? null : value.getPointer());
	}

}
