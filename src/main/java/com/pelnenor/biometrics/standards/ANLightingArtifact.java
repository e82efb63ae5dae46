/*
 * Gives Java constants for three native integer codes, turns a code back into its constant through
 * a map built when the class initializes, and fetches the enumeration's native type descriptor.
 * The static block binds ANLightingArtifactTypeOf to the native library before registering a
 * callback that calls it.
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

public enum ANLightingArtifact implements NEnum {
	/**
	 * The codes run 1 to 3 rather than as bits, so 3 names its own case even though it equals
	 * FACE_SHADOWS | HOT_SPOTS numerically.
	 */
	FACE_SHADOWS(0x0001),
	HOT_SPOTS(0x0002),
	REFLECTIONS_FROM_EYE_GLASSES(0x0003);

	private int value;

	/**
	 * Enum constants are constructed before this static field is initialized, so the map is built
	 * when all three of them already exist.
	 */
	private static final Map<Integer, ANLightingArtifact> lookup = NTypes
			.getEnumMap(ANLightingArtifact.class);

	private ANLightingArtifact(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return this.value;
	}

	public static ANLightingArtifact get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private static native int ANLightingArtifactTypeOf(HNObjectByReference hType);

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANLightingArtifactTypeOf(hType));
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
		Native.register(ANLightingArtifact.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference hType) {
				return ANLightingArtifactTypeOf(hType);
			}
		}, ANLightingArtifact.class);
    }
}
