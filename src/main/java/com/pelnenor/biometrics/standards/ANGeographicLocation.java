/*
 * Holds a latitude, longitude and elevation as public mutable doubles and registers the class as a
 * structure type, paired with ANGeographicLocationData as its native layout. The constructor
 * stores the three values as given, with no range check, so out-of-range coordinates pass through
 * unchanged.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANGeographicLocationData;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Geographic location (degrees, metres) of an ANSI/NIST record.
 */
public final class ANGeographicLocation {

	public double latitude;
	public double longitude;
	public double elevation;

	static {
		Native.register(ANGeographicLocation.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANGeographicLocationTypeOf(hType);
			}
		}, ANGeographicLocation.class, ANGeographicLocationData.class);
	}

	public ANGeographicLocation(double latitude, double longitude, double elevation) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.elevation = elevation;
	}

	private static native int ANGeographicLocationTypeOf(HNObjectByReference hType);
}
