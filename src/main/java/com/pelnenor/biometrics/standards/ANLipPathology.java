/*
 * Defines Java constants for a native enumeration whose codes are bit values, lets callers turn an
 * integer code back into a constant through a lookup map, and obtains the enumeration's native
 * type descriptor. Class initialization creates the constants, then builds the map, then runs the
 * static block, which binds the native method and registers the enum with NTypeMap.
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

public enum ANLipPathology implements NEnum {
	/**
	 * UNSPECIFIED uses no bit. The constants from HERPETIC_LESIONS to TATTOO_LOWER_LIP each take
	 * one bit, from 0x1 up to 0x10000, and OTHER takes 0x800000.
	 */
	UNSPECIFIED(0x00000000),
	HERPETIC_LESIONS(0x00000001),
	SCARS(0x00000002),
	SEVERE_CRACKING(0x00000004),
	BLOOD_VARICOSITIES(0x00000008),
	INTENSE_WHIRLS(0x00000010),
	MOLE(0x00000020),
	CUTS_AND_SCABS(0x00000040),
	CLEFT_LIP_UNILATERAL_INCOMPLETE_LEFT(0x00000080),
	CLEFT_LIP_UNILATERAL_INCOMPLETE_RIGHT(0x00000100),
	CLEFT_LIP_UNILATERAL_COMPLETE_LEFT(0x00000200),
	CLEFT_LIP_UNILATERAL_COMPLETE_RIGHT(0x00000400),
	CLEFT_LIP_BILATERAL_INCOMPLETE(0x00000800),
	CLEFT_LIP_BILATERAL_COMPLETE(0x00001000),
	PIERCING_UPPER_LIP(0x00002000),
	PIERCING_LOWER_LIP(0x00004000),
	TATTOO_UPPER_LIP(0x00008000),
	TATTOO_LOWER_LIP(0x00010000),
	OTHER(0x00800000),;

	private int value;

	private static final Map<Integer, ANLipPathology> lookup = NTypes
			.getEnumMap(ANLipPathology.class);

	private ANLipPathology(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return this.value;
	}

	/**
	 * Takes one code at a time: a combination such as SCARS | MOLE, which is 0x22, equals none of
	 * the constants.
	 */
	public static ANLipPathology get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private static native int ANLipPathologyTypeOf(HNObjectByReference hType);

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANLipPathologyTypeOf(hType));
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
		Native.register(ANLipPathology.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference hType) {
				return ANLipPathologyTypeOf(hType);
			}
		}, ANLipPathology.class);
    }
}
