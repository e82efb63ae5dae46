/*
 * Encodes event execution policies as integers 0 to 4; getValue and getEnumValue form a round
 * trip, so Circular gives 3 and 3 gives Circular.
 */
package com.pelnenor.ncheck.dataService.bo.common;

public enum EventExecutionPolicy {
	NotDefined(0), Sequential(1), SequentialCircularMustComplete(2), Circular(3), RandomAccess(
			4);

	private final int value;

	private EventExecutionPolicy(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static EventExecutionPolicy getEnumValue(int value) {
		switch (value) {
		case 0:
			return NotDefined;
		case 1:
			return Sequential;
		case 2:
			return SequentialCircularMustComplete;
		case 3:
			return Circular;
		case 4:
			return RandomAccess;
		default:
			// Codes outside 0 to 4 throw AssertionError rather than mapping to NotDefined.
			throw new AssertionError("Invalid value");
		}
	}
}
