/*
 * Copies ANGeographicLocation to and from 24 bytes of native memory as three doubles: latitude,
 * longitude and elevation at 0, 8 and 16.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.ANGeographicLocation;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link ANGeographicLocation}: latitude at 0, longitude at 8, elevation at 16.
 */
public final class ANGeographicLocationData extends NStructure<ANGeographicLocation> {

	public ANGeographicLocationData() {
		super(24);
	}

	@Override
	protected ANGeographicLocation doGetObject() {
		// The three reads are passed to the constructor in offset order.
		return new ANGeographicLocation(getDouble(0), getDouble(8), getDouble(16));
	}

	@Override
	protected void doSetObject(ANGeographicLocation value) {
		setDouble(0, value.latitude);
		setDouble(8, value.longitude);
		setDouble(16, value.elevation);
	}
}
