/*
 * Converts NRGB to and from its three-byte native layout.
 */
package com.pelnenor.images.jna;

import com.pelnenor.images.NRGB;
import com.pelnenor.jna.NStructure;

/**
 * Native layout of NRGB: uint8 red, green, blue.
 */
public final class NRGBData extends NStructure<NRGB> {

	public NRGBData() {
		super(3);
	}

	@Override
	protected NRGB doGetObject() {
		// Masking with 0xFF reads each byte as unsigned, so a stored (byte) 200 comes back as 200,
		// not -56.
		return new NRGB(getByte(0) & 0xFF, getByte(1) & 0xFF, getByte(2) & 0xFF);
	}

	@Override
	protected void doSetObject(NRGB value) {
		setByte(0, (byte) value.red);
		setByte(1, (byte) value.green);
		setByte(2, (byte) value.blue);
	}
}
