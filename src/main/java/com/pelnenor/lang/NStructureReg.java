/*
 * Registers a value class together with the NStructure subclass that lays it out natively, and
 * looks up the structure's static dispose(Pointer) once, at construction. These registrations pass
 * no related classes, so a failed pointer lookup through them initialises nothing further.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.NStructure;

import java.lang.reflect.Method;

/**
 * Registration of a value class with the NStructure class holding its native layout. The dispose
 * method is the structure's public static dispose(Pointer), or null for plain-data structures.
 */
public class NStructureReg<E, S extends NStructure<E>> extends NTypeReg {

	private final Class<S> dataClass;
	private final Method disposeMethod;

	NStructureReg(NCore.NativeTypeOf typeOf, Class<E> cls, Class<S> dataClass) {
		super(typeOf, cls, null);
		this.dataClass = dataClass;
		this.disposeMethod = NTypeMap.findDisposeMethod(dataClass);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<E> getCls() {
		return (Class<E>) super.getCls();
	}

	public Class<S> getDataClass() {
		return dataClass;
	}

	public Method getDisposeMethod() {
		return disposeMethod;
	}
}
