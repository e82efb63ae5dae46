/*
 * Converts between NComplex and its 16-byte native form. Each double takes 8 bytes, so the
 * imaginary part starts at offset 8, right after the real part.
 */
package com.pelnenor.lang.jna;

import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NComplex;

/**
 * Native layout of NComplex: double real, double imaginary.
 */
public final class NComplexData extends NStructure<NComplex> {

	public NComplexData() {
		super(16);
	}

	@Override
	protected NComplex doGetObject() {
		return new NComplex(getDouble(0), getDouble(8));
	}

	@Override
	protected void doSetObject(NComplex value) {
		setDouble(0, value.real);
		setDouble(8, value.imaginary);
	}
}
