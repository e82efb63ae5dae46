/*
 * Type registration that looks up the class's int-argument constructor once, so values can later
 * be rebuilt from a native int.
 */
package com.pelnenor.lang;

import java.lang.reflect.Constructor;

/**
 * Registration of an NIntType class with its (int) constructor, if it has one.
 */
public class NIntTypeReg extends NTypeReg {

	private final Constructor<?> constructor;

	NIntTypeReg(NCore.NativeTypeOf typeOf, Class<?> cls, Class<?>[] relatedClasses) {
		super(typeOf, cls, relatedClasses);
		this.constructor = NTypeMap.findConstructor(cls, int.class);
	}

	public Constructor<?> getConstructor() {
		return constructor;
	}
}
