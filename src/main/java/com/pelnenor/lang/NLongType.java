/*
 * Contract for value types exchanged with native code as a long.
 */
package com.pelnenor.lang;

/**
 * Value type stored natively as a long. Implementations have a public constructor taking the long.
 */
public interface NLongType {

	long getValue();
}
