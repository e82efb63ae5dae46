/*
 * Copies the start and end of an ANTimeIndex into and out of a 16-byte native block as two longs.
 * doGetObject builds the result through the two-argument constructor, start first.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.ANTimeIndex;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link ANTimeIndex}: timeIndexStart at 0, timeIndexEnd at 8.
 */
public final class ANTimeIndexData extends NStructure<ANTimeIndex> {

	public ANTimeIndexData() {
		super(16);
	}

	@Override
	protected ANTimeIndex doGetObject() {
		return new ANTimeIndex(getLong(0), getLong(8));
	}

	@Override
	protected void doSetObject(ANTimeIndex value) {
		setLong(0, value.timeIndexStart);
		setLong(8, value.timeIndexEnd);
	}
}
