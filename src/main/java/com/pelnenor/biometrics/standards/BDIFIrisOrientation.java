/*
 * Java enum for the native iris orientation codes, where each constant keeps its native integer
 * and get maps an integer back through a prebuilt map. nativeTypeOf wraps the native type handle
 * as an NType, and the static block binds the native method before registering it with NTypeMap.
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

public enum BDIFIrisOrientation implements NEnum {

	UNDEFINED(0),

	BASE(1),

	FLIPPED(2);

	private static final Map<Integer, BDIFIrisOrientation> lookup = NTypes.getEnumMap(BDIFIrisOrientation.class);
	private int value;

	private BDIFIrisOrientation(int value) {
		this.value = value;
	}

	private static native int BdifIrisOrientationTypeOf(HNObjectByReference typeRef);

	public static BDIFIrisOrientation get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference handleRef = new HNObjectByReference();
		NResult.check(BdifIrisOrientationTypeOf(handleRef));
		HNObject ptr = handleRef.getValue();
		try {
			// If fromHandle throws, ptr still holds the handle and the finally block releases it;
			// on success ptr is set to null first, so the handle now held by the returned type is
			// not released.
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
		Native.register(BDIFIrisOrientation.class, NBiometrics.NATIVE_LIBRARY);

		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeRef) {
				return BdifIrisOrientationTypeOf(typeRef);
			}
		}, BDIFIrisOrientation.class);
	}

}
