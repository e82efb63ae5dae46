/*
 * Holds one pointer-sized slot for passing or receiving a native string handle. setValue writes
 * the handle's pointer, or null. getValue wraps the current slot contents in a new HNString, never
 * returning null.
 */
package com.pelnenor.jna.ptr;

import com.pelnenor.jna.HNString;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;

public final class HNStringByReference extends ByReference {

	public HNStringByReference() {
		this(null);
	}

	public HNStringByReference(HNString value) {
		super(Native.POINTER_SIZE);
		setValue(value);
	}

	public final HNString getValue() {
		final Pointer pointer = getPointer().getPointer(0);
		return new HNString(pointer);
	}

	public final void setValue(HNString value) {
		getPointer().setPointer(0, value == null ? null : value.getPointer());
	}

}
