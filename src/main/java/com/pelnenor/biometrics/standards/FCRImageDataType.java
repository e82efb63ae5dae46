/*
 * Maps the native integer image format codes 0 to 3 to enum constants and back. It registers the
 * enum with NTypeMap under its native type, which nativeTypeOf fetches from the native library and
 * wraps as an NType.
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

/**
 * Specifies the image format used to encode the attached data.
 */
public enum FCRImageDataType implements NEnum {

	/**
	 * Each constant stores its native code in value, here 0, so get(0) returns JPEG through
	 * lookup.
	 */
	JPEG(0),
	JPEG_2000(1),
	JPEG_2000_LOSSLESS(2),
	PNG(3);

	/**
	 * Built during class initialization after all four constants exist, because enum constants are
	 * initialized before later static fields.
	 */
	private static final Map<Integer, FCRImageDataType> lookup = NTypes.getEnumMap(FCRImageDataType.class);

	static {
		Native.register(FCRImageDataType.class, NBiometrics.NATIVE_LIBRARY);

		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference refImageType) {
				return FcrImageDataTypeTypeOf(refImageType);
			}
		}, FCRImageDataType.class);
	}

	private static native int FcrImageDataTypeTypeOf(HNObjectByReference refImageType);

	public static FCRImageDataType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference refImageType = new HNObjectByReference();
		NResult.check(FcrImageDataTypeTypeOf(refImageType));

		HNObject handle = refImageType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// Ownership of the handle passes to the returned object
			handle = null;
			return type;
		} finally {
			// Only an exception from fromHandle leaves the handle set here, and then it is
			// released.
			NObject.unref(handle);
		}
	}

	private int value;

	private FCRImageDataType(int value) {
		this.value = value;
	}

	/**
	 * Gets the value as an integer.
	 */
	@Override
	public int getValue() {
		return value;
	}
}
