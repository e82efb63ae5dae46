/*
 * Maps the capture technology codes used by the native library to Java constants, each holding its
 * integer code. Loading the enum binds ANFRCaptureTechnologyTypeOf and registers the enum with
 * NTypeMap. After that, the lookup map is built from the constants, and get resolves an integer
 * code through it. nativeTypeOf asks the native side for the matching NType.
 */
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

public enum ANFRCaptureTechnology implements NEnum {

	UNKNOWN(0),
	OTHER(1),
	SCANNER_INK_ON_PAPER(2),
	OPTICAL_TIR_BRIGHT_FIELD(3),
	OPTICAL_TIR_DARK_FIELD(4),
	OPTICAL_DIRECT_IMAGING_NATIVE(5),
	OPTICAL_DIRECT_IMAGING_LOW_FREQUENCY(6),
	IMAGING_3D_HIGH_FREQUENCY(7),
	/**
	 * Code 8 is not declared, so from here on ordinal and code differ: CAPACITIVE has ordinal 8
	 * but code 9, and UNSPECIFIED has ordinal 22 but code 255. Use getValue, not ordinal(), for
	 * the native code.
	 */
	CAPACITIVE(9),
	CAPACITIVE_RF(10),
	OPTICAL_DIRECT_IMAGING_ELECTRO_LUMINESCENT(11),
	REFLECTED_ULTRASONIC_IMAGE(12),
	ULTRASONIC_IMPEDIOGRAPHY(13),
	THERMAL_IMAGING(14),
	DIRECT_PRESSURE_SENSITIVE(15),
	INDIRECT_PRESSURE(16),
	LIVE_TAPE(17),
	LATENT_IMPRESSION(18),
	LATENT_PHOTO(19),
	LATENT_MOLDED_IMPRESSION(20),
	LATENT_TRACING(21),
	LATENT_LIFT(22),
	UNSPECIFIED(255);

	static {
		Native.register(ANFRCaptureTechnology.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference nType) {
				return ANFRCaptureTechnologyTypeOf(nType);
			}
		}, ANFRCaptureTechnology.class);
	}

	private static native int ANFRCaptureTechnologyTypeOf(HNObjectByReference type);

	/**
	 * Built once during class initialization, after the static block above, because static
	 * initializers run in source order.
	 */
	private static final Map<Integer, ANFRCaptureTechnology> lookup = NTypes.getEnumMap(ANFRCaptureTechnology.class);

	public static ANFRCaptureTechnology get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Returns Pelnenor native type of this enumeration.
	 *
	 * @return Native type of this enumeration.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANFRCaptureTechnologyTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// Ownership of the handle has passed to the returned object
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	private int value;

	private ANFRCaptureTechnology(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
