/*
 * Maps the native face feature point kinds to Java constants with sequential values 1 to 4, used
 * as the type field of BDIFFaceFeaturePoint. get resolves an int through a map built once from the
 * constants. Unlike the bit-mask enums there is no getSet, since the values are not single bits (3
 * is 1 plus 2). The static block binds the native methods and registers the enum with NTypeMap,
 * and nativeTypeOf returns the native type descriptor.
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

public enum BDIFFaceFeaturePointType implements NEnum {
	POINT_2D(1), ANTHROPOMETRIC_2D_LANDMARK(2), ANTHROPOMETRIC_3D_LANDMARK(3), POINT_3D(4);

	static {
		Native.register(BDIFFaceFeaturePointType.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hFeaturePointType) {
				return BdifFaceFeaturePointTypeTypeOf(hFeaturePointType);
			}
		}, BDIFFaceFeaturePointType.class);
	}

	private static final Map<Integer, BDIFFaceFeaturePointType> lookup = NTypes.<BDIFFaceFeaturePointType> getEnumMap(BDIFFaceFeaturePointType.class);

	private static native int BdifFaceFeaturePointTypeTypeOf(HNObjectByReference hType);

	public static BDIFFaceFeaturePointType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		final HNObjectByReference ref = new HNObjectByReference();
		NResult.check(BdifFaceFeaturePointTypeTypeOf(ref));
		final HNObject value = ref.getValue();
		// Lets the finally block release the raw handle only when wrapping fails.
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

	private int value;

	private BDIFFaceFeaturePointType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

}
