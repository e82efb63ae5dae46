/*
 * Lets a registration read the short that a value type stores natively.
 */
package com.pelnenor.lang;

/**
 * Value type stored natively as a short. Implementations have a public constructor taking the short.
 */
public interface NShortType {

	short getValue();
}
