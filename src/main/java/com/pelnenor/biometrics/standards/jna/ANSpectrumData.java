/*
 * Copies a spectrum's lower and upper bounds into and out of a native block as two shorts. They
 * fill only bytes 0–3 of the 8 reserved.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.ANSpectrum;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link ANSpectrum}: lowerBound at 0, upperBound at 2.
 */
public final class ANSpectrumData extends NStructure<ANSpectrum> {

	public ANSpectrumData() {
		super(8);
	}

	@Override
	protected ANSpectrum doGetObject() {
		ANSpectrum value = new ANSpectrum();
		value.lowerBound = getShort(0);
		value.upperBound = getShort(2);
		return value;
	}

	@Override
	protected void doSetObject(ANSpectrum value) {
		setShort(0, value.lowerBound);
		setShort(2, value.upperBound);
	}
}
