/*
 * Copies a minutia neighbor, an int index and a byte ridge count, to and from an 8-byte native
 * structure.
 */
package com.pelnenor.biometrics.jna;

import com.pelnenor.biometrics.NFMinutiaNeighbor;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link NFMinutiaNeighbor}: index at 0, ridgeCount at 4.
 */
public final class NFMinutiaNeighborData extends NStructure<NFMinutiaNeighbor> {

	public NFMinutiaNeighborData() {
		super(8);
	}

	@Override
	protected NFMinutiaNeighbor doGetObject() {
		NFMinutiaNeighbor value = new NFMinutiaNeighbor();
		value.index = getInt(0);
		// The ridge count is a single byte at offset 4; bytes 5 to 7 are never touched.
		value.ridgeCount = getByte(4);
		return value;
	}

	@Override
	protected void doSetObject(NFMinutiaNeighbor value) {
		setInt(0, value.index);
		setByte(4, value.ridgeCount);
	}
}
