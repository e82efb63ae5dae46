/*
 * Maps the numeric native type codes to enum constants, with get finding a constant through a map
 * built once. The static initialiser builds the map, binds the native type query and registers the
 * enum with NTypeMap, which asks for the type handle at once.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Native;

import java.util.Map;

/**
 * Native type codes. Enum types report the code of their underlying integer; handle and structure
 * types report OBJECT.
 */
public enum NTypeCode implements NEnum {

	BYTE(1),
	SBYTE(2),
	UINT_16(3),
	INT_16(4),
	UINT_32(5),
	INT_32(6),
	UINT_64(7),
	INT_64(8),
	SINGLE(9),
	DOUBLE(10),
	BOOLEAN(11),
	SIZE_TYPE(12),
	SSIZE_TYPE(13),
	POINTER(14),
	RESULT(15),
	ACHAR(16),
	WCHAR(17),
	STRING(18),
	DATE_TIME(19),
	TIME_SPAN(20),
	GUID(21),
	RATIONAL(22),
	URATIONAL(23),
	COMPLEX(24),
	OBJECT(25),
	VALUE(26),
	ARRAY(27);

	private static final Map<Integer, NTypeCode> lookup;
	private final int value;

	static {
		// Built first, so get already works while the registration below is running.
		lookup = NTypes.getEnumMap(NTypeCode.class);
		Native.register(NTypeCode.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return NTypeCodeTypeOf(phType);
			}
		}, NTypeCode.class);
	}

	private NTypeCode(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	public static NTypeCode get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private static native int NTypeCodeTypeOf(HNObjectByReference phType);
}
