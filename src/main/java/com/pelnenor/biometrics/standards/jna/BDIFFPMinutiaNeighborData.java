/*
 * Copies a minutia neighbour into and out of an 8-byte native block: an int index and a one-byte
 * ridge count. The count is a signed Java byte, so a native count of 200 comes back as -56.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.BDIFFPMinutiaNeighbor;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link BDIFFPMinutiaNeighbor}: index at 0, ridgeCount at 4.
 */
public final class BDIFFPMinutiaNeighborData extends NStructure<BDIFFPMinutiaNeighbor> {

	public BDIFFPMinutiaNeighborData() {
		super(8);
	}

	@Override
	protected BDIFFPMinutiaNeighbor doGetObject() {
		BDIFFPMinutiaNeighbor value = new BDIFFPMinutiaNeighbor();
		value.index = getInt(0);
		value.ridgeCount = getByte(4);
		return value;
	}

	@Override
	protected void doSetObject(BDIFFPMinutiaNeighbor value) {
		setInt(0, value.index);
		setByte(4, value.ridgeCount);
	}
}
