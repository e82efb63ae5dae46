/*
 * Typed wrapper for a native callback pointer whose equals compares the wrapped pointers, treating
 * two null pointers as equal.
 */
package com.pelnenor.jna;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

public final class HNCallback extends PointerType {

	public static final HNCallback NULL = new HNCallback();

	public HNCallback() {
	}

	public HNCallback(Pointer pointer) {
		super(pointer);
	}

	@Override
	public final boolean equals(Object obj) {
		boolean result = false;
		if (obj == this) {
			result = true;
		} else if (obj == null) {
			// Comparing with null is true only when no pointer is wrapped, so NULL.equals(null)
			// holds.
			result = getPointer() != null ? false : true;
		} else if (obj instanceof HNCallback) {
			Pointer p = ((HNCallback) obj).getPointer();
			result = getPointer() == null ? p == null ? true : false : getPointer().equals(p);
		}
		return result;
	}
}
