/*
 * Mutable int box starting at -1. equals compares only the held int and is false for null or for
 * other types.
 */
package com.sollano.capture;

public final class IntHolder {

	private int value = -1;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		boolean b = true;
		if ((obj == null) || !(obj instanceof IntHolder))
			b = false;
		else
			b = (value == ((IntHolder) obj).value);
		return b;
	}

}
