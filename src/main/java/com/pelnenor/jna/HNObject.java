/*
 * Typed wrapper for a native object handle. NULL wraps no pointer, and equals compares wrapped
 * pointers, so any HNObject built from a null pointer equals NULL. ArrayArray relies on this to
 * detect empty slots.
 */
package com.pelnenor.jna;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

public final class HNObject extends PointerType {

	public static final HNObject NULL = new HNObject();

	public HNObject() {
	}

	public HNObject(Pointer pointer) {
		super(pointer);
	}

	@Override
	public final boolean equals(Object obj) {
		boolean result = false;
		if (obj == this) {
			result = true;
		} else if (obj == null) {
			result = getPointer() != null ? false : true;
		} else if (obj instanceof HNObject) {
			Pointer p = ((HNObject) obj).getPointer();
			result = getPointer() == null ? p == null ? true : false : getPointer().equals(p);
		}
		return result;
	}
}
