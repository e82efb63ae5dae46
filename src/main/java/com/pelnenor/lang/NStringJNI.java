/*
 * Copies Java strings into native memory as UTF-16LE and reads such characters back.
 * getStringChars keeps each Memory in a map keyed by its address, so it stays reachable until
 * releaseStringChars removes it. After removal the block can be collected and freed.
 */
package com.pelnenor.lang;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The UTF-16LE characters of Java strings in native memory, kept until released. (JNA's char
 * accessors use wchar_t, so the bytes are written directly.)
 */
public final class NStringJNI {

	private static final Map<Long, Memory> chars = new ConcurrentHashMap<Long, Memory>();

	private NStringJNI() {
	}

	public static long getStringChars(String value) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_16LE);
		// At least one byte, because an empty string gives zero bytes and JNA's Memory rejects a
		// size of zero.
		Memory m = new Memory(Math.max(1, bytes.length));
		m.write(0, bytes, 0, bytes.length);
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
		// length counts UTF-16 units, so each unit is two bytes: a length of 5 reads 10 bytes from
		// p.
		return new String(new Pointer(p).getByteArray(0, length * 2), StandardCharsets.UTF_16LE).toCharArray();
	}
}
