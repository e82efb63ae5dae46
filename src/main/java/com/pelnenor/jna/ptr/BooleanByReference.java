/*
 * Holds a boolean in a 4-byte native int for by-reference calls: true is written as 1, and any
 * nonzero value reads back as true.
 */
package com.pelnenor.jna.ptr;

import com.sun.jna.ptr.ByReference;

public final class BooleanByReference extends ByReference {

	public BooleanByReference() {
		this(false);
	}

	public BooleanByReference(boolean value) {
		super(Integer.BYTES);
		setValue(value);
	}

	public boolean getValue() {
		return getPointer().getInt(0) != 0;
	}

	public void setValue(boolean value) {
		getPointer().setInt(0, value ? 1 : 0);
	}

}
