/*
 * Represents the pixel format of an iris image as integer codes shared with the native biometrics
 * library. The enum is registered with NTypeMap in the static block and converted both ways by get
 * and getValue.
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
 * Pixel format of an iris image.
 */
public enum IIRImageFormat implements NEnum {

	/**
	 * Codes go up in steps of two from 2 to 16, so they never match ordinal(); convert only
	 * through get and getValue.
	 */
	MONO_RAW(2),
	RGB_RAW(4),
	MONO_JPEG(6),
	RGB_JPEG(8),
	MONO_JPEG_LS(10),
	RGB_JPEG_LS(12),
	MONO_JPEG2000(14),
	RGB_JPEG2000(16);

	static {
		Native.register(IIRImageFormat.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return IirImageFormatTypeOf(hType);
			}
		}, IIRImageFormat.class);
	}

	private static native int IirImageFormatTypeOf(HNObjectByReference hType);

	private static final Map<Integer, IIRImageFormat> lookup = NTypes.getEnumMap(IIRImageFormat.class);

	public static IIRImageFormat get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private IIRImageFormat(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
