/*
 * Holds one char in a native buffer of Native.WCHAR_SIZE bytes for by-reference calls, read and
 * written at offset 0.
 */
package com.pelnenor.jna.ptr;

import com.sun.jna.Native;
import com.sun.jna.ptr.ByReference;

public final class CharByReference extends ByReference {

	public CharByReference() {
		this((char) 0);
	}

	public CharByReference(char value) {
		super(Native.WCHAR_SIZE);
		setValue(value);
	}

	public char getValue() {
		return getPointer().getChar(0);
	}

	public void setValue(char value) {
		getPointer().setChar(0, value);
	}

}
