/*
 * Gives the certification schemes the native codes 0 to 2 and registers the enum with the native
 * type map via a callback to the native type-of function. Integer codes become constants through
 * get and the lookup map, and getValue returns each constant's code.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Map;

/**
 * Certification scheme of a capture device.
 */
public enum BDIFCertificationSchemeID implements NEnum {

	UNSPECIFIED(0),
	IMAGE_QUALITY_SPECIFICATION_FOR_AFIS(1),
	PERSONAL_IDENTIFICATION_VERIFICATION(2);

	static {
		Native.register(BDIFCertificationSchemeID.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return BdifCertificationSchemeIDTypeOf(hType);
			}
		}, BDIFCertificationSchemeID.class);
	}

	private static native int BdifCertificationSchemeIDTypeOf(HNObjectByReference hType);

	/**
	 * Static fields initialise in textual order after the constants, so the map is built from the
	 * full set.
	 */
	private static final Map<Integer, BDIFCertificationSchemeID> lookup = NTypes.getEnumMap(BDIFCertificationSchemeID.class);

	public static BDIFCertificationSchemeID get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private BDIFCertificationSchemeID(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
