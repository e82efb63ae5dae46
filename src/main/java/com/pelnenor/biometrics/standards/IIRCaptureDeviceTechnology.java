/*
 * Maps the native capture device technology codes to Java enum constants and registers the enum's
 * native type with the type map, so values convert both ways by their code number.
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

public enum IIRCaptureDeviceTechnology implements NEnum {

	UNDEFINED(0x00),

	CMOSCCD(0x01);

	private int value;

	private IIRCaptureDeviceTechnology(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Built once from the constants; get looks codes up here, e.g. 0x01 gives CMOSCCD.
	 */
	private static final Map<Integer, IIRCaptureDeviceTechnology> lookup = NTypes.getEnumMap(IIRCaptureDeviceTechnology.class);

	public static IIRCaptureDeviceTechnology get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private static native int IirCaptureDeviceTechnologyTypeOf(HNObjectByReference type);

	/**
	 * Wraps the native type descriptor; if wrapping throws, the finally block releases the handle.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference handle = new HNObjectByReference();
		NResult.check(IirCaptureDeviceTechnologyTypeOf(handle));
		HNObject hType = handle.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			hType = null;
			return type;
		} finally {
			NObject.unref(hType);
		}
	}

	static {
		// Binds the native typeOf function before NTypeMap.addEnum stores the callback that calls
		// it.
		Native.register(IIRCaptureDeviceTechnology.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference type) {
				return IirCaptureDeviceTechnologyTypeOf(type);
			}
		}, IIRCaptureDeviceTechnology.class);
	}

}
