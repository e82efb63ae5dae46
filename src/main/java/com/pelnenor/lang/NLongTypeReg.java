/*
 * Type registration that looks up the class's long-argument constructor once, so values can later
 * be rebuilt from a native long.
 */
package com.pelnenor.lang;

import java.lang.reflect.Constructor;

/**
 * Registration of an NLongType class with its (long) constructor, if it has one.
 */
public class NLongTypeReg extends NTypeReg {

	private final Constructor<?> constructor;

	NLongTypeReg(NCore.NativeTypeOf typeOf, Class<?> cls, Class<?>[] relatedClasses) {
		super(typeOf, cls, relatedClasses);
		this.constructor = NTypeMap.findConstructor(cls, long.class);
	}

	public Constructor<?> getConstructor() {
		return constructor;
	}
}
