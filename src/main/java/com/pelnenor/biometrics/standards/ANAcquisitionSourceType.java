/*
 * Enumerates acquisition source kinds with their native integer codes. The codes run 0 to 4, and
 * OTHER jumps to 255. get(int) resolves a code through a map that NTypes builds from the
 * constants.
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
 * Kind of source an ANSI/NIST image or signal was acquired from.
 */
public enum ANAcquisitionSourceType implements NEnum {

	UNSPECIFIED(0),
	STATIC_DIGITAL_IMAGE_FROM_UNKNOWN_SOURCE(1),
	STATIC_DIGITAL_IMAGE_FROM_DIGITAL_CAMERA(2),
	STATIC_DIGITAL_IMAGE_FROM_SCANNER(3),
	VIDEO_FRAME(4),
	/**
	 * The gap from 5 to 254 means no constant maps to those codes.
	 */
	OTHER(255);

	static {
		Native.register(ANAcquisitionSourceType.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANAcquisitionSourceTypeTypeOf(hType);
			}
		}, ANAcquisitionSourceType.class);
	}

	private static native int ANAcquisitionSourceTypeTypeOf(HNObjectByReference hType);

	/**
	 * Initialized after the enum constants exist, so every code, including 255, is in the map.
	 */
	private static final Map<Integer, ANAcquisitionSourceType> lookup = NTypes.getEnumMap(ANAcquisitionSourceType.class);

	/**
	 * Resolves a native code; for example, 4 yields VIDEO_FRAME and 255 yields OTHER.
	 */
	public static ANAcquisitionSourceType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private ANAcquisitionSourceType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
