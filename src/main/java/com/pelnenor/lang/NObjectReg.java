/*
 * Extends a type registration with the factory that wraps a native handle of this type in its Java
 * class. The factory is fixed at construction and only read afterwards.
 */
package com.pelnenor.lang;

/**
 * Registration of an NObject class with the factory that wraps its handles.
 */
public class NObjectReg extends NTypeReg {

	private final NObject.FromHandle fromHandle;

	NObjectReg(NCore.NativeTypeOf typeOf, Class<?> cls, NObject.FromHandle fromHandle, Class<?>[] relatedClasses) {
		super(typeOf, cls, relatedClasses);
		this.fromHandle = fromHandle;
	}

	public NObject.FromHandle getFromHandle() {
		return fromHandle;
	}
}
