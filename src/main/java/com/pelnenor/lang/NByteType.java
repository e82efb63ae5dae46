/*
 * Contract for value types exchanged with native code as a single byte.
 */
package com.pelnenor.lang;

/**
 * Value type stored natively as a byte. Implementations have a public constructor taking the byte.
 */
public interface NByteType {

	byte getValue();
}
