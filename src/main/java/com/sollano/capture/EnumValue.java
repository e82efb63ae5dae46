/*
 * Keeps one int that every getter returns. The base setValue stores any int, and a subclass can
 * override it to check the value against its own list with validate.
 */
package com.sollano.capture;

/**
 * Base of the IDDK value types: one int, checked by the subclasses against their valid values.
 * The named getters (getStatus, getFormat, ...) read that int for the subclass they are called on.
 */
public class EnumValue {
	protected int value = 0;

	/**
	 * Throws when v is not one of valid.
	 */
	protected void validate(int[] valid, int v, String msg) throws InvalidValueException {
		// A linear scan over valid. An empty array rejects every value, and duplicates in it do no
		// harm.
		for (int i : valid) {
			if (i == v)
				return;
		}
		throw new InvalidValueException(msg);
	}

	public void setValue(int newValue) {
		value = newValue;
	}

	public int getValue() {
		return value;
	}

	public int intValue() {
		return value;
	}

	public byte byteValue() {
		// Keeps only the low 8 bits, so 130 becomes -126.
		return (byte) value;
	}

	public void setStatus(int status) {
		setValue(status);
	}

	public int getStatus() {
		return value;
	}

	public int getFormat() {
		return value;
	}

	public int getKind() {
		return value;
	}

	public int getMode() {
		return value;
	}

	public int getOperationMode() {
		return value;
	}

	public int getQualityMode() {
		return value;
	}

	public int getSubtype() {
		return value;
	}

	public int getLedId() {
		return value;
	}

	public int getStandard() {
		return value;
	}
}
