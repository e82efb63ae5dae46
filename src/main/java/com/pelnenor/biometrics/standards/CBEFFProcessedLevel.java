/*
 * Names the processing level of biometric data as an NEnum. Each constant stores its code, and
 * get(int) resolves a code through a map built by NTypes.getEnumMap. The static block binds the
 * native type-of function and registers the enum with NTypeMap.addEnum, and nativeTypeOf wraps the
 * same native result as an NType.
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

public enum CBEFFProcessedLevel implements NEnum {

    /**
     * These codes are single values, not independent flags: DECISION 0x09 shares its bits with
     * SCORE 0x08 and RAW 0x01, and BIOGRAPHIC 0x0A overlaps INTERMEDIATE 0x02. For that reason the
     * enum offers get but no getSet.
     */
    NO_INFORMATION_GIVEN(0x00),
    RAW(0x01),
    INTERMEDIATE(0x02),
    PROCESSED(0x04),
    SCORE(0x08),
    DECISION(0x09),
    BIOGRAPHIC(0x0A),;

    private static final Map<Integer, CBEFFProcessedLevel> lookup = NTypes.getEnumMap(CBEFFProcessedLevel.class);
    private int value;

    private CBEFFProcessedLevel(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Pass exactly one code, e.g. 0x09 for DECISION. A combined value such as 0x03 is not one of
     * the listed codes.
     */
    public static CBEFFProcessedLevel get(int value) {
        return NTypes.getEnum(value, lookup);
    }

	private static native int CbeffProcessedLevelTypeOf(HNObjectByReference processedTypes);

	/**
	 * As in the other CBEFF types, the handle is read only after its status passes NResult.check.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference processedTypes = new HNObjectByReference();
		NResult.check(CbeffProcessedLevelTypeOf(processedTypes));

		HNObject hValue = processedTypes.getValue();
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
        Native.register(CBEFFProcessedLevel.class, NBiometrics.NATIVE_LIBRARY);
        NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeRef) {
				return CbeffProcessedLevelTypeOf(typeRef);
			}
		}, CBEFFProcessedLevel.class);
    }
}
