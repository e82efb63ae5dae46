/*
 * Java enum for the native iris image format codes, with each constant storing its native integer.
 * get resolves an integer through a map built from the constants, and nativeTypeOf fetches the
 * native type handle and wraps it as an NType. The static block binds the native method before
 * registering the type lookup with NTypeMap.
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

public enum BDIFIrisImageFormat implements NEnum {

	UNSPECIFIED(0),

	UNCROPPED(1),

	VGA(2),

	CROPPED(3),

	/**
	 * The codes skip 4 to 6, so this constant has ordinal 4 but value 7; get(7) finds it through
	 * lookup, while 4 has no matching constant in the map.
	 */
	CROPPED_AND_MASKED(7);

	private static final Map<Integer, BDIFIrisImageFormat> lookup = NTypes.getEnumMap(BDIFIrisImageFormat.class);
	private int value;

	private BDIFIrisImageFormat(int value) {
		this.value = value;
	}

	private static native int BdifIrisImageFormatTypeOf(HNObjectByReference typeRef);

	public static BDIFIrisImageFormat get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference handleRef = new HNObjectByReference();
		NResult.check(BdifIrisImageFormatTypeOf(handleRef));
		HNObject ptr = handleRef.getValue();
		try {
			NType type = NObject.fromHandle(ptr, true, true, NType.class);
			// the handle is now owned by the returned type
			ptr = null;
			return type;
		} finally {
			NObject.unref(ptr);
		}
	}

	@Override
	public int getValue() {
		return value;
	}

	static {
		Native.register(BDIFIrisImageFormat.class, NBiometrics.NATIVE_LIBRARY);

		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeRef) {
				return BdifIrisImageFormatTypeOf(typeRef);
			}
		}, BDIFIrisImageFormat.class);
	}

}
