/*
 * Maps four sequential native integer codes to Java constants, resolves a code back to its
 * constant through a map built when the class initializes, and fetches the enumeration's native
 * type descriptor. The static block binds the native method and then registers the enum with
 * NTypeMap.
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

public enum ANOcclusionOpacity implements NEnum {
	/**
	 * The extra parentheses leave the values unchanged: the codes are 1 to 4 and are not bit
	 * flags.
	 */
	TOTAL((0x01)),
	INTERFERENCE((0x02)),
	PARTIAL_LIGHT((0x03)),
	PARTIAL_SHADOW((0x04));

	private int value;

	private static final Map<Integer, ANOcclusionOpacity> lookup = NTypes
			.getEnumMap(ANOcclusionOpacity.class);

	private ANOcclusionOpacity(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return this.value;
	}

	/**
	 * Looks the code up in the map filled from the constants; for example, 3 gives PARTIAL_LIGHT.
	 */
	public static ANOcclusionOpacity get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private static native int ANOcclusionOpacityTypeOf(HNObjectByReference hType);

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANOcclusionOpacityTypeOf(hType));
		HNObject hValue = hType.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// the returned NType now owns the handle
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	static {
		Native.register(ANOcclusionOpacity.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference hType) {
				return ANOcclusionOpacityTypeOf(hType);
			}
		}, ANOcclusionOpacity.class);
    }
}
