/*
 * Maps the native library's processor vendor codes, which are consecutive integers from 0 for
 * UNKNOWN, to enum constants and binds the native type-of function. Enum constants are built
 * first, then the lookup field, then the static block, so getEnumMap already sees all twelve
 * constants.
 */
package com.pelnenor.util;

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

public enum NProcessorVendor implements NEnum {

	UNKNOWN(0x00000000),
	AMD(0x00000001),
	CENTAUR(0x00000002),
	CYRIX(0x00000003),
	INTEL(0x00000004),
	NATIONAL_SEMICONDUCTOR(0x00000005),
	NEX_GEN(0x00000006),
	RISE_TECHNOLOGY(0x00000007),
	SIS(0x00000008),
	TRANSMETA(0x00000009),
	UMC(0x0000000A),
	VIA(0x0000000B);

	private static final Map<Integer, NProcessorVendor> lookup = NTypes.getEnumMap(NProcessorVendor.class);

	private int value;

	static {
		Native.register(NProcessorVendor.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference hoValue) {
				return NProcessorVendorTypeOf(hoValue);
			}
		}, 
		NProcessorVendor.class);
	}

	private NProcessorVendor(int value) {
		this.value = value;
	}

	public static NProcessorVendor get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Uses the same handle hand-off as the other nativeTypeOf methods: value is nulled after a
	 * successful wrap, so finally unrefs the raw handle only when wrapping failed.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference valueRef = new HNObjectByReference();
		NResult.check(NProcessorVendorTypeOf(valueRef));
		HNObject value = valueRef.getValue();
		try {
			NType type = NObject.fromHandle(value, true, true, NType.class);
			value = null;
			return type;
		} finally {
			NObject.unref(value);
		}
	}

	
	public int getValue() {
		return value;
	}

	private static native int NProcessorVendorTypeOf(HNObjectByReference valuePtr);
}
