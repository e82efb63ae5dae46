/*
 * Maps six native integer codes to Java constants and back, and fetches the enumeration's native
 * type descriptor through a JNA-bound function. The static initializer binds that function and
 * registers the enum with NTypeMap using a callback that calls it.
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

public enum ANOcclusionType implements NEnum {
	/**
	 * The byte casts widen back to int unchanged because 1 to 5 are positive. OTHER is passed as
	 * the int 255, whereas a byte cast would have made it -1.
	 */
	LASHES((byte) (0x01)),
	HEAD_COVERING((byte) (0x02)),
	SPECULAR((byte) (0x03)),
	SHADOW((byte) (0x04)),
	REFLECTION((byte) (0x05)),
	OTHER(0xFF);

	private int value;

	private static final Map<Integer, ANOcclusionType> lookup = NTypes
			.getEnumMap(ANOcclusionType.class);

	private ANOcclusionType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return this.value;
	}

	/**
	 * OTHER is found with the code 255, and the code -1 equals no constant.
	 */
	public static ANOcclusionType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private static native int ANOcclusionTypeTypeOf(HNObjectByReference hType);

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANOcclusionTypeTypeOf(hType));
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
		Native.register(ANOcclusionType.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference hType) {
				return ANOcclusionTypeTypeOf(hType);
			}
		}, ANOcclusionType.class);
    }
}
