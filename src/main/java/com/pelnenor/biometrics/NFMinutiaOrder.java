/*
 * Maps named minutia orderings to the int codes used by the native biometrics library. get turns a
 * code back into a constant through a lookup map that NTypes builds from the constants, and
 * getValue returns the code for a constant. Class loading binds the native type query and
 * registers the enum with NTypeMap so its native type can be resolved.
 */
package com.pelnenor.biometrics;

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

@SuppressWarnings("unused")
public enum NFMinutiaOrder implements NEnum {

	NONE(0x00000000),

	CARTESIAN_XY_ASCENDING(0x00000005),

	CARTESIAN_XY_DESCENDING(0x00000006),

	CARTESIAN_YX_ASCENDING(0x00000009),

	CARTESIAN_YX_DESCENDING(0x0000000A),

	ANGLE_ASCENDING(0x0000000D),

	ANGLE_DESCENDING(0x0000000E),

	POLAR_ASCENDING(0x00000011),

	POLAR_DESCENDING(0x00000012),

	QUALITY_ASCENDING(0x01000001),

	QUALITY_DESCENDING(0x01000002),

	/**
	 * As a Java int, 0x80000000 equals Integer.MIN_VALUE, so getValue returns -2147483648 for
	 * MATCHING.
	 */
	MATCHING(0x80000000);

	private int value;

	NFMinutiaOrder(int value) {
		this.value = value;
	}

	public static NFMinutiaOrder get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Enum constants are created before this static field, so the map can read their codes.
	 */
	private static final Map<Integer, NFMinutiaOrder> lookup = NTypes.getEnumMap(NFMinutiaOrder.class);

	private static native int NFMinutiaOrderTypeOf(HNObjectByReference handleRef);

	public static NType nativeTypeOf() {
		HNObjectByReference typeRef = new HNObjectByReference();
		// Throws on a failing native code before the handle is read; if fromHandle then fails,
		// finally releases the handle.
		NResult.check(NFMinutiaOrderTypeOf(typeRef));
		NType type = null;
		HNObject handle = typeRef.getValue();
		try {
			type = NObject.fromHandle(handle, true, true, NType.class);
			// ownership of the handle has passed to the returned object
			handle = null;
		} finally {
			NObject.unref(handle);
		}
		return type;
	}

	static {
		Native.register(NFMinutiaOrder.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference reference) {
				return NFMinutiaOrderTypeOf(reference);
			}
		}, NFMinutiaOrder.class);
	}

	@Override
	public int getValue() {
		return value;
	}
}
