/*
 * Contract for enums exchanged with native code as an int.
 */
package com.pelnenor.lang;

/**
 * Enum whose constants carry the native integer value.
 */
public interface NEnum {

	int getValue();
}
