/*
 * Typed wrapper for a native string handle. equals is true for the same instance, for two HNString
 * wrappers with equal or both-null pointers, or for a null argument when no pointer is wrapped. It
 * never matches a wrapper of another handle type.
 */
package com.pelnenor.jna;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

public final class HNString extends PointerType {

	public static final HNString NULL = new HNString();

	public HNString() {
	}

	public HNString(Pointer pointer) {
		super(pointer);
	}

	@Override
	public final boolean equals(Object obj) {
		boolean result = false;
		if (obj == this) {
			result = true;
		} else if (obj == null) {
			result = getPointer() != null ? false : true;
		} else if (obj instanceof HNString) {
			Pointer p = ((HNString) obj).getPointer();
			result = getPointer() == null ? p == null ? true : false : getPointer().equals(p);
		} 
		return result;
	}
}
