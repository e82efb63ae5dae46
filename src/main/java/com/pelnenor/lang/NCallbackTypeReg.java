/*
 * Type registration that pairs a listener interface with its native callback object. It registers
 * no related classes.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.NCallback;

/**
 * Registration of a listener interface with the native callback that dispatches to it.
 */
public class NCallbackTypeReg extends NTypeReg {

	private final NCallback callback;

	NCallbackTypeReg(NCore.NativeTypeOf typeOf, Class<?> cls, NCallback callback) {
		super(typeOf, cls, null);
		this.callback = callback;
	}

	public NCallback getCallback() {
		return callback;
	}
}
