/*
 * Maps integer codes to named body positions as an NEnum. Each constant keeps its code, and a
 * static map built from those codes by NTypes.getEnumMap serves lookups by value through get(int).
 * The static block binds the native type-of function through JNA and registers this enum with
 * NTypeMap.addEnum, and nativeTypeOf wraps the same native result as an NType.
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

public enum CBEFFBiometricSubType implements NEnum {

	/**
	 * The byte casts are widened back to int by the int constructor. Every byte-cast value here is
	 * below 0x80, so none turns negative. Had LEFT_PALM been written as (byte)0x85, it would have
	 * widened to -123.
	 */
	NO_INFORMATION_GIVEN((byte)0x00),
	LEFT((byte)0x01),
	RIGHT((byte)0x02),
	LEFT_THUMB((byte)0x05),
	LEFT_POINTER_FINGER((byte)0x09),
	/**
	 * The low two bits of every code below match LEFT (0x01) or RIGHT (0x02). For example,
	 * LEFT_MIDDLE_FINGER 0x11 & 0x03 = 0x01, and RIGHT_WRIST 0x92 & 0x03 = 0x02.
	 */
	LEFT_MIDDLE_FINGER((byte)0x11),
	LEFT_RING_FINGER((byte)0x21),
	LEFT_LITTLE_FINGER((byte)0x41),
	RIGHT_THUMB((byte)0x06),
	RIGHT_POINTER_FINGER((byte)0x0A),
	RIGHT_MIDDLE_FINGER((byte)0x12),
	RIGHT_RING_FINGER((byte)0x22),
	RIGHT_LITTLE_FINGER((byte)0x42),
	LEFT_PALM(0x85),
	LEFT_BACK_OF_HAND(0x89),
	LEFT_WRIST(0x91),
	RIGHT_PALM(0x86),
	RIGHT_BACK_OF_HAND(0x8A),
	RIGHT_WRIST(0x92),;

    /**
     * Enum constants are created before this static field is initialized, so getEnumMap can see
     * all nineteen of them when it builds the map.
     */
    private static final Map<Integer, CBEFFBiometricSubType> lookup = NTypes.getEnumMap(CBEFFBiometricSubType.class);
    private final int value;

    private CBEFFBiometricSubType(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Resolves a code through the lookup map. Pass the same int returned by getValue, e.g. 0x86
     * for RIGHT_PALM.
     */
    public static CBEFFBiometricSubType get(int value) {
        return NTypes.getEnum(value, lookup);
    }

	private static native int CbeffBiometricSubTypeTypeOf(HNObjectByReference biometricSubType);

	public static NType nativeTypeOf() {
		HNObjectByReference biometricSubType = new HNObjectByReference();
		NResult.check(CbeffBiometricSubTypeTypeOf(biometricSubType));

		HNObject hValue = biometricSubType.getValue();
		try {
			NType type = NObject.fromHandle(hValue, true, true, NType.class);
			// The handle is released here only if wrapping it failed
			hValue = null;
			return type;
		} finally {
			NObject.unref(hValue);
		}
	}

    static {
        Native.register(CBEFFBiometricSubType.class, NBiometrics.NATIVE_LIBRARY);
        NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeRef) {
				return CbeffBiometricSubTypeTypeOf(typeRef);
			}
		}, CBEFFBiometricSubType.class);
    }
}
