/*
 * Maps native minutia-format bit flags to constants; each flag marks one optional kind of minutia
 * data, and getSet reads a combined mask.
 */
package com.pelnenor.biometrics;

import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.EnumSet;
import java.util.Map;

/**
 * Optional minutia data present in a record, one bit each.
 */
public enum NFMinutiaFormat implements NEnum {

	HAS_CURVATURE(0x01),
	HAS_QUALITY(0x02),
	HAS_G(0x04);

	static {
		Native.register(NFMinutiaFormat.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NFMinutiaFormatTypeOf(hType);
			}
		}, NFMinutiaFormat.class);
	}

	private static native int NFMinutiaFormatTypeOf(HNObjectByReference hType);

	/**
	 * Keyed by the flag values; get and getSet both look values up here.
	 */
	private static final Map<Integer, NFMinutiaFormat> lookup = NTypes.getEnumMap(NFMinutiaFormat.class);

	public static NFMinutiaFormat get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Mask 0x05 holds the bits of HAS_CURVATURE (0x01) and HAS_G (0x04); 0 holds none.
	 */
	public static EnumSet<NFMinutiaFormat> getSet(int value) {
		return NTypes.getEnumSet(value, lookup, NFMinutiaFormat.class);
	}

	private final int value;

	private NFMinutiaFormat(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
