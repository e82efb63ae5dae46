package com.pelnenor.lang;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The UTF-16 characters of Java strings in native memory (native byte order), kept until released.
 */
public final class NStringJNI {

	private static final Map<Long, Memory> chars = new ConcurrentHashMap<Long, Memory>();

	private NStringJNI() {
	}

	public static long getStringChars(String value) {
		Memory m = new Memory(Math.max(1, value.length() * 2L));
		m.write(0, value.toCharArray(), 0, value.length());
		long p = Pointer.nativeValue(m);
		chars.put(p, m);
		return p;
	}

	public static void releaseStringChars(String value, long p) {
		chars.remove(p);
	}

	static String newString(long p, int length) {
		return new String(newCharArray(p, length));
	}

	static char[] newCharArray(long p, int length) {
		return new Pointer(p).getCharArray(0, length);
	}
}
