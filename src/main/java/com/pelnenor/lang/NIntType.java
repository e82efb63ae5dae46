/*
 * Contract for value types exchanged with native code as an int.
 */
package com.pelnenor.lang;

/**
 * Value type stored natively as a int. Implementations have a public constructor taking the int.
 */
public interface NIntType {

	int getValue();
}
