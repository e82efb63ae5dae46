/*
 * Holds one face feature point as a type, a code byte and x, y, z coordinates in public mutable
 * fields, and formats it through the native library. Formatting copies the fields into a
 * BDIFFaceFeaturePointData structure and calls the native ToString with a format string. It then
 * converts the returned native string, releasing each native resource in reverse order of
 * creation. The static block binds the native methods and registers the class with its structure
 * type in NTypeMap, and nativeTypeOf returns the native type descriptor.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.BDIFFaceFeaturePointData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

public final class BDIFFaceFeaturePoint {

	public BDIFFaceFeaturePointType type;
	public byte code;
	public int x;
	public int y;
	public int z;

	static {
		Native.register(BDIFFaceFeaturePoint.class, NBiometrics.NATIVE_LIBRARY);
		// Registers this class together with BDIFFaceFeaturePointData as its structure form, using
		// the type-of callback below.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference hFeaturePointType) {
				return BdifFaceFeaturePointTypeOf(hFeaturePointType);
			}
		}, BDIFFaceFeaturePoint.class, BDIFFaceFeaturePointData.class);
		Native.register(BDIFFaceFeaturePoint.class, NBiometrics.NATIVE_LIBRARY);
	}

	private static native int BdifFaceFeaturePointTypeOf(HNObjectByReference hType);

	public static NType nativeTypeOf() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(BdifFaceFeaturePointTypeOf(ref));
		HNObject value = ref.getValue();
		boolean success = false;
		try {
			final NType _value = NObject.fromHandle(value, true, true, NType.class);
			success = true;
			return _value;
		} finally {
			// once wrapped, the returned object owns the handle
			NObject.unref(success ? null : value);
		}
	}

	public BDIFFaceFeaturePoint(BDIFFaceFeaturePointType type, byte code, int x, int y, int z) {
		this.type = type;
		this.code = code;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Same as the five-argument form with z fixed at 0.
	 */
	public BDIFFaceFeaturePoint(BDIFFaceFeaturePointType type, byte code, int x, int y) {
		this.type = type;
		this.code = code;
		this.x = x;
		this.y = y;
		this.z = 0;
	}

	/**
	 * Defaults the type to POINT_2D; the no-argument form further uses code 0 at (0, 0).
	 */
	public BDIFFaceFeaturePoint(byte code, int x, int y) {
		this(BDIFFaceFeaturePointType.POINT_2D, code, x, y, 0);
	}

	public BDIFFaceFeaturePoint() {
		this((byte) 0, 0, 0);
	}

	private static native int BdifFaceFeaturePointToStringN(BDIFFaceFeaturePointData pFeaturePoint, HNString szFormat, HNStringByReference hResult);

	public final String toString(String format) {
		NStringWrapper wrfStr = new NStringWrapper(format);
		try {
			BDIFFaceFeaturePointData v = new BDIFFaceFeaturePointData();
			try {
				// Copies this point's fields into the native structure before the call reads it.
				v.setObject(this);
				HNStringByReference hResult = new HNStringByReference();
				NResult.check(BdifFaceFeaturePointToStringN(v, wrfStr.getHandle(), hResult));
				HNString value = hResult.getValue();
				try {
					return NTypes.toString(value);
				} finally {
					// The native call hands back a string handle; it is freed after conversion
					// even if conversion throws.
					NTypes.free(value);
				}
			} finally {
				v.dispose();
			}
		} finally {
			wrfStr.dispose();
		}
	}

	@Override
	public String toString() {
		return toString(null);
	}

}
