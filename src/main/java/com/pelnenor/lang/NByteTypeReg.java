/*
 * Type registration that looks up the class's byte-argument constructor once, so values can later
 * be rebuilt from a native byte.
 */
package com.pelnenor.lang;

import java.lang.reflect.Constructor;

/**
 * Registration of an NByteType class with its (byte) constructor, if it has one.
 */
public class NByteTypeReg extends NTypeReg {

	private final Constructor<?> constructor;

	NByteTypeReg(NCore.NativeTypeOf typeOf, Class<?> cls, Class<?>[] relatedClasses) {
		super(typeOf, cls, relatedClasses);
		this.constructor = NTypeMap.findConstructor(cls, byte.class);
	}

	public Constructor<?> getConstructor() {
		return constructor;
	}
}
