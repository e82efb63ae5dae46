/*
 * Converts between NRational and its 8-byte native form. Each int takes 4 bytes, so the
 * denominator starts at offset 4, right after the numerator.
 */
package com.pelnenor.lang.jna;

import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NRational;

/**
 * Native layout of NRational: int32 numerator, int32 denominator.
 */
public final class NRationalData extends NStructure<NRational> {

	public NRationalData() {
		super(8);
	}

	@Override
	protected NRational doGetObject() {
		return new NRational(getInt(0), getInt(4));
	}

	@Override
	protected void doSetObject(NRational value) {
		setInt(0, value.numerator);
		setInt(4, value.denominator);
	}
}
