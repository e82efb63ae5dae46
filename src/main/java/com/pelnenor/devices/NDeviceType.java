/*
 * Bit-flag enum of device kinds, each constant carrying one bit. get maps a single int code to its
 * constant, and getSet turns a mask into a set of constants. Both go through the lookup map built
 * from the constants' values. The static block binds the native type function and registers the
 * enum with NTypeMap.
 */
package com.pelnenor.devices;

import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.EnumSet;
import java.util.Map;

/**
 * Device kinds, one bit each. FSCANNER marks every friction ridge scanner; a finger scanner
 * reports FINGER_SCANNER and FSCANNER, a palm scanner PALM_SCANNER and FSCANNER.
 */
public enum NDeviceType implements NEnum {

	CAMERA(0x01),
	MICROPHONE(0x02),
	FSCANNER(0x04),
	FINGER_SCANNER(0x08),
	PALM_SCANNER(0x10),
	IRIS_SCANNER(0x20);

	static {
		Native.register(NDeviceType.class, NDevices.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NDeviceTypeTypeOf(hType);
			}
		}, NDeviceType.class);
	}

	private static native int NDeviceTypeTypeOf(HNObjectByReference hType);

	private static final Map<Integer, NDeviceType> lookup = NTypes.getEnumMap(NDeviceType.class);

	public static NDeviceType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * A mask holds several kinds at once; for example, 0x14 combines PALM_SCANNER (0x10) and
	 * FSCANNER (0x04), while get is meant for one code.
	 */
	public static EnumSet<NDeviceType> getSet(int value) {
		return NTypes.getEnumSet(value, lookup, NDeviceType.class);
	}

	private final int value;

	private NDeviceType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
