package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Map;

/**
 * Each constant carries its native code in value, which does not follow the ordinal. OTHER's code
 * is 255, while its ordinal is 23.
 */
public enum ANGeographicCoordinateSystem implements NEnum
{

	/**
	 * Derived from one or more standard ellipsoids but with parameters differing from any one of them.
	 */
	UNSPECIFIED(0),
	/**
	 * Airy standard ellipsoid.
	 */
	AIRY(1),
	/**
	 * Australian National standard ellipsoid.
	 */
	AUSTRALIAN_NATIONAL(2),
	/**
	 * Bessel standard ellipsoid – 1841.
	 */
	BESSEL_1841(3),
	/**
	 * Modified Bessel standard ellipsoid – 1841, as used in Namibia.
	 */
	BESSEL_1841_NAMIBIA(4),
	/**
	 * Clarke standard ellipsoid - 1866.
	 */
	CLARKE_1866(5),
	/**
	 * Modified Clarke standard ellipsoid – 1880.
	 */
	BESSEL_1880(6),
	/**
	 * Everest standard ellipsoid.
	 */
	EVEREST(7),
	/**
	 * Fischer standard ellipsoid – 1960.
	 */
	FISCHER_1960(8),
	/**
	 * Fischer standard ellipsoid – 1968.
	 */
	FISCHER_1968(9),
	/**
	 * Geodetic Reference System – 1967.
	 */
	GRS_1967(10),
	/**
	 * Helmert standard ellipsoid - 1906.
	 */
	HELMERT_1906(11),
	/**
	 * Hough standard ellipsoid.
	 */
	HOUGH(12),
	/**
	 * International Datum standard ellipsoid.
	 */
	INTERNATIONAL(13),
	/**
	 * Krassovsky standard ellipsoid.
	 */
	KRASSOVSKY(14),
	/**
	 * Modified Airy standard ellipsoid.
	 */
	MODIFIED_AIRY(15),
	/**
	 * Modified Everest standard ellipsoid.
	 */
	MODIFIED_EVEREST(16),
	/**
	 * Modified Fischer standard ellipsoid - 1960.
	 */
	MODIFIED_FISCHER_1960(17),
	/**
	 * South American standard ellipsoid- 1969.
	 */
	SOUTH_AMERICAN_1969(18),
	/**
	 * World Geocentric System – 1960.
	 */
	WGS_60(19),
	/**
	 * World Geocentric System – 1966.
	 */
	WGS_66(18),
	/**
	 *	World Geocentric System - 1972.
	 */
	WGS_72(19),
	/**
	 * World Geocentric System - 1984.
	 */
	WGS_84(18),
	/**
	 * This value shall be entered if the system employed is not one of the above, or if it is unknown.
	 */
	OTHER(255);

	/**
	 * Built during static initialization, after all enum constants exist, because Java creates
	 * enum constants first. get depends on this map.
	 */
	private static final Map<Integer, ANGeographicCoordinateSystem> lookup = NTypes.getEnumMap(ANGeographicCoordinateSystem.class);

	private int value;

	static {
		// Registers the native methods and maps this enum to its native type before any native
		// call.
		Native.register(ANGeographicCoordinateSystem.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf(){
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANGeographicCoordinateSystemTypeOf(hType);
			}
		}, ANGeographicCoordinateSystem.class);
	}

	private ANGeographicCoordinateSystem(int value) {
		this.value = value;
	}

	private static native int ANGeographicCoordinateSystemTypeOf(HNObjectByReference hType);

	/**
	 * Maps a native code to a constant through lookup built from getValue codes.
	 */
	public static ANGeographicCoordinateSystem get(int type) {
		return NTypes.getEnum(type, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		// A failing native result throws here, before the handle is read.
		NResult.check(ANGeographicCoordinateSystemTypeOf(hType));
		HNObject typeHandle = hType.getValue();
		try {
			NType type = NObject.fromHandle(typeHandle, true, true, NType.class);
			// The returned object now owns the handle.
			typeHandle = null;
			return type;
		} finally {
			// Releases the handle only when fromHandle threw. Otherwise it now belongs to the
			// returned NType.
			NObject.unref(typeHandle);
		}
	}

	/**
	 * Returns the native code, not the ordinal. For example, OTHER gives 255.
	 */
	@Override
	public int getValue() {
		return this.value;
	}
}
