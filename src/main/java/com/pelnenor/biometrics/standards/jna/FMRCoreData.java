/*
 * Copies a core point into and out of an 8-byte native block: x and y as shorts filling bytes 0–3,
 * then the angle as an int.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.FMRCore;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link FMRCore}: x at 0, y at 2, angle at 4.
 */
public final class FMRCoreData extends NStructure<FMRCore> {

	public FMRCoreData() {
		super(8);
	}

	@Override
	protected FMRCore doGetObject() {
		FMRCore value = new FMRCore();
		value.x = getShort(0);
		value.y = getShort(2);
		value.angle = getInt(4);
		return value;
	}

	@Override
	protected void doSetObject(FMRCore value) {
		setShort(0, value.x);
		setShort(2, value.y);
		setInt(4, value.angle);
	}
}
