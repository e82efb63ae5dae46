/*
 * Copies a Java byte array into newly allocated native memory and keys the block by its address,
 * so that release can copy the bytes back and drop the block.
 */
package com.pelnenor.jna;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The elements of Java byte arrays in native memory: copied out on get, copied back into the array
 * on release.
 */
public final class NBufferJNI {

	private static final Map<Long, Memory> elements = new ConcurrentHashMap<Long, Memory>();

	private NBufferJNI() {
	}

	public static long getByteArrayElements(byte[] array) {
		// At least one byte is allocated, so an empty array still gets its own native block.
		Memory m = new Memory(Math.max(1, array.length));
		m.write(0, array, 0, array.length);
		long p = Pointer.nativeValue(m);
		elements.put(p, m);
		return p;
	}

	public static void releaseByteArrayElements(byte[] array, long p) {
		Memory m = elements.remove(p);
		// An unknown or already released address is ignored.
		if (m != null) {
			m.read(0, array, 0, array.length);
		}
	}
}
