/*
 * Copies an ANPenVector into and out of a 16-byte native block. The two ints and the short
 * pressure end at byte 10, so bytes 10–15 stay unused.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.ANPenVector;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link ANPenVector}: x at 0, y at 4, pressure at 8.
 */
public final class ANPenVectorData extends NStructure<ANPenVector> {

	public ANPenVectorData() {
		super(16);
	}

	@Override
	protected ANPenVector doGetObject() {
		ANPenVector value = new ANPenVector();
		value.x = getInt(0);
		value.y = getInt(4);
		value.pressure = getShort(8);
		return value;
	}

	@Override
	protected void doSetObject(ANPenVector value) {
		setInt(0, value.x);
		setInt(4, value.y);
		setShort(8, value.pressure);
	}
}
