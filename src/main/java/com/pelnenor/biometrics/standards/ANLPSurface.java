/*
 * Maps the integer codes of a native enumeration to Java constants and back, and exposes that
 * enumeration's native type descriptor. The static initializer binds the native method with JNA
 * and then registers the enum with NTypeMap through a callback that calls that method.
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

public enum ANLPSurface implements NEnum {
	/**
	 * Apart from UNSPECIFIED, each value is a single bit (1, 2, 4, 0x800), so a combined value
	 * such as 0x0003 is not itself any one constant.
	 */
	UNSPECIFIED(0x0000),
	GLASS_PHOTOGRAPHIC_MOUNT(0x0001),
	HUMAN_SKIN(0x0002),
	CLOTHING(0x0004),
	OTHER(0x0800);

	private int value;

	private static final Map<Integer, ANLPSurface> lookup = NTypes
			.getEnumMap(ANLPSurface.class);

	private ANLPSurface(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return this.value;
	}

	public static ANLPSurface get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private static native int ANLPSurfaceTypeOf(HNObjectByReference hType);

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANLPSurfaceTypeOf(hType));
		HNObject hValue = hType.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// the returned NType now owns the handle
			hValue = null;
			return value;
		} finally {
			// The handle arrives here still set only if fromHandle threw; after a successful wrap
			// hValue was cleared and this call receives null.
			NObject.unref(hValue);
		}
	}

	static {
		Native.register(ANLPSurface.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference hType) {
				return ANLPSurfaceTypeOf(hType);
			}
		}, ANLPSurface.class);
    }
}
