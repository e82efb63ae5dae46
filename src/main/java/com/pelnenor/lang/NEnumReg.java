/*
 * Type registration that resolves an enum's static get and getSet methods by name once, at
 * construction, for turning native ints back into constants.
 */
package com.pelnenor.lang;

import java.lang.reflect.Method;

/**
 * Registration of an NEnum with its static get(int) and, for flag enums, getSet(int).
 */
public class NEnumReg<E> extends NTypeReg {

	private final Method getMethod;
	private final Method getSetMethod;

	NEnumReg(NCore.NativeTypeOf typeOf, Class<E> cls) {
		super(typeOf, cls, null);
		this.getMethod = NTypeMap.findStaticMethod(cls, "get");
		this.getSetMethod = NTypeMap.findStaticMethod(cls, "getSet");
	}

	public Method getGetMethod() {
		return getMethod;
	}

	public Method getGetSetMethod() {
		return getSetMethod;
	}
}
