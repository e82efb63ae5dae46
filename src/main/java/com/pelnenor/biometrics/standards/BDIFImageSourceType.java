/*
 * Represents where a face image came from as a fixed set of integer codes shared with the native
 * biometrics library. The static block binds the native type query and registers the enum with
 * NTypeMap, so the library's type for it can be resolved; get maps a code to its constant through
 * a prebuilt map and getValue returns the code.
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
 * Source of a face image.
 */
public enum BDIFImageSourceType implements NEnum {

	UNSPECIFIED(0),
	STATIC_PHOTO_UNKNOWN_SOURCE(1),
	STATIC_PHOTO_DIGITAL_CAM(2),
	STATIC_PHOTO_SCANNER(3),
	VIDEO_FRAME_UNKNOWN_SOURCE(4),
	VIDEO_FRAME_ANALOG_CAM(5),
	VIDEO_FRAME_DIGITAL_CAM(6),
	UNKNOWN(7);

	static {
		Native.register(BDIFImageSourceType.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return BdifImageSourceTypeTypeOf(hType);
			}
		}, BDIFImageSourceType.class);
	}

	private static native int BdifImageSourceTypeTypeOf(HNObjectByReference hType);

	/**
	 * Built after the static block, since static initializers run in text order; every constant
	 * exists by then, so codes 0 to 7 are all keyed.
	 */
	private static final Map<Integer, BDIFImageSourceType> lookup = NTypes.getEnumMap(BDIFImageSourceType.class);

	public static BDIFImageSourceType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private BDIFImageSourceType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
