/*
 * Defines biometric modalities as an NEnum whose codes are single bits, so several modalities can
 * be combined into one int mask. get(int) resolves a single code through a map built by
 * NTypes.getEnumMap, and getSet hands a combined mask to NTypes.getEnumSet. The static block binds
 * the native type-of function and registers the enum with NTypeMap.addEnum, and nativeTypeOf wraps
 * that native type as an NType.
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

import java.util.EnumSet;
import java.util.Map;

public enum CBEFFBiometricType implements NEnum {
	/**
	 * Each code has exactly one bit set, so OR-ing codes never collides: FACE 0x02 | FINGER 0x08 =
	 * 0x0A. The bits from 0x40000 through 0x800000 have no constant.
	 */
	MULTIPLE_BIOMETRIC_TYPES_USED(0x01),
	FACE(0x02),
	VOICE(0x04),
	FINGER(0x08),
	IRIS(0x10),
	RETINA(0x20),
	HAND_GEOMETRY(0x40),
	SIGNATURE_SIGN(0x80),
	KEYSTROKE_DYNAMICS(0x100),
	LIP_MOVEMENT(0x200),
	THERMAL_FACE_IMAGE(0x400),
	THERMAL_HAND_IMAGE(0x800),
	GAIT(0x1000),
	VEIN(0x2000),
	DNA(0x4000),
	EAR(0x8000),
	FOOT(0x10000),
	SCENT(0x20000),
	FINGER_GEOMETRY(0x1000000),
	PALM_PRINT(0x2000000),
	OTHER(0x40000000),
	/**
	 * 0x80000000 is a negative int literal (Integer.MIN_VALUE), so a mask that includes PASSWORD
	 * is negative. Range checks on the mask must not assume it is positive.
	 */
	PASSWORD(0x80000000),;

    private static final Map<Integer, CBEFFBiometricType> lookup = NTypes.getEnumMap(CBEFFBiometricType.class);
    private int value;

    private CBEFFBiometricType(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    public static CBEFFBiometricType get(int value) {
        return NTypes.getEnum(value, lookup);
    }

    /**
     * Use this for combined masks such as 0x0A, and use get for a single code.
     */
    public static EnumSet<CBEFFBiometricType> getSet(int value) {
        return NTypes.getEnumSet(value, lookup, CBEFFBiometricType.class);
    }

	private static native int CbeffBiometricTypeTypeOf(HNObjectByReference biometricType);

	/**
	 * Same pattern as the other CBEFF types: the status is checked before the handle is read, and
	 * the wrapped NType becomes the handle's owner once fromHandle returns.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference biometricType = new HNObjectByReference();
		NResult.check(CbeffBiometricTypeTypeOf(biometricType));

		HNObject hValue = biometricType.getValue();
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
        Native.register(CBEFFBiometricType.class, NBiometrics.NATIVE_LIBRARY);
        NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeRef) {
				return CbeffBiometricTypeTypeOf(typeRef);
			}
		}, CBEFFBiometricType.class);
    }
}
