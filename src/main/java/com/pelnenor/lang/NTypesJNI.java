/*
 * Hands out numbers that stand for Java objects, so native code can carry an object and give it
 * back. newGlobalRef stores the object and returns its number, newLocalRef looks the number up,
 * and deleteGlobalRef drops it. Numbers come from a counter stepped by 16, so the first is 16 and
 * none is ever zero.
 */
package com.pelnenor.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Opaque native "pointers" for Java objects handed to native code as callback parameters: a table
 * from non-zero, pointer-aligned numbers to the objects, which stay reachable until deleted.
 */
final class NTypesJNI {

	private static final Map<Long, Object> refs = new ConcurrentHashMap<Long, Object>();
	private static final AtomicLong next = new AtomicLong();

	private NTypesJNI() {
	}

	static long newGlobalRef(Object value) {
		long ref = next.addAndGet(16);
		refs.put(ref, value);
		return ref;
	}

	static void deleteGlobalRef(long ref) {
		refs.remove(ref);
	}

	/**
	 * An unknown or already deleted number gives null.
	 */
	static Object newLocalRef(long ref) {
		return refs.get(ref);
	}
}
