/*
 * One registration: the Java class, the callback that gives its native type, and the classes to
 * initialise when a lookup fails. The type handle is fetched on demand and cached in a volatile
 * field. findTypeHandle wraps getTypeHandle so that a failing native call marks the entry
 * unresolvable, and later calls then return null without asking again.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;

/**
 * One entry of NTypeMap: a Java class, the native call giving its type and the classes to
 * initialise when a handle of an unknown type is looked up through this class. The native type
 * handle is fetched once, when the entry registers, and kept for the life of the process.
 */
public class NTypeReg {

	private final NCore.NativeTypeOf typeOf;
	private final Class<?> cls;
	private final Class<?>[] relatedClasses;
	private volatile HNObject typeHandle;
	private volatile boolean unresolvable;

	NTypeReg(NCore.NativeTypeOf typeOf, Class<?> cls, Class<?>[] relatedClasses) {
		if (typeOf == null) {
			throw new NullPointerException("typeOf");
		}
		if (cls == null) {
			throw new NullPointerException("cls");
		}
		this.typeOf = typeOf;
		this.cls = cls;
		// Null becomes an empty array, so lookups iterate related classes without a null check.
		this.relatedClasses = relatedClasses == null ? new Class<?>[0] : relatedClasses;
	}

	public Class<?> getCls() {
		return cls;
	}

	Class<?>[] getRelatedClasses() {
		return relatedClasses;
	}

	/**
	 * The type handle, or null when the native side cannot give it (remembered, so it is asked
	 * once); such a type matches no handle.
	 */
	HNObject findTypeHandle() {
		// Failures are cached only on this path; getTypeHandle called directly rethrows on every
		// attempt.
		if (typeHandle == null && !unresolvable) {
			try {
				return getTypeHandle();
			} catch (RuntimeException e) {
				unresolvable = true;
			}
		}
		return typeHandle;
	}

	public HNObject getTypeHandle() {
		HNObject h = typeHandle;
		if (h == null) {
			// Asked without a lock: typeOf may wait for its class's initialisation on another
			// thread, which may itself be looking up types. Every call gives the same type.
			HNObjectByReference phType = new HNObjectByReference();
			NResult.check(typeOf.typeOf(phType));
			// The local h is both cached and returned, so the volatile field is not read a second
			// time.
			typeHandle = h = phType.getValue();
		}
		return h;
	}
}
