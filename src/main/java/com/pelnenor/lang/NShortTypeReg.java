/*
 * Registers a short-backed value type and looks up its short constructor once, at construction, so
 * later conversions reuse it. The constructor is null when the class declares none.
 */
package com.pelnenor.lang;

import java.lang.reflect.Constructor;

/**
 * Registration of an NShortType class with its (short) constructor, if it has one.
 */
public class NShortTypeReg extends NTypeReg {

	private final Constructor<?> constructor;

	NShortTypeReg(NCore.NativeTypeOf typeOf, Class<?> cls, Class<?>[] relatedClasses) {
		super(typeOf, cls, relatedClasses);
		this.constructor = NTypeMap.findConstructor(cls, short.class);
	}

	public Constructor<?> getConstructor() {
		return constructor;
	}
}
