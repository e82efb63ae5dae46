/*
 * Enumerates attribute flags as bit values and ties them to the native library's type system.
 * Loading the enum registers its native method and gives NTypeMap a callback that fetches the
 * native type object. nativeTypeOf does the same fetch directly and wraps the handle as an NType.
 * get and getSet translate an int through a lookup map keyed by getValue, to one constant or to an
 * EnumSet.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Native;

import java.util.EnumSet;
import java.util.Map;

public enum NAttribute implements NEnum {

	SIGN_NEUTRAL(0x1),
	SINGLE_VALUE(0x2),
	ARRAY(0x4),
	NULLABLE(0x8),
	LOCAL(0x10),
	GLOBAL(0x20),
	SET(0x40),
	CACHE(0x80),
	DEPRECATED(0x100),
	ABSTRACT(0x1000),
	STATIC(0x2000),
	PUBLIC(0x4000),
	SEALED(0x8000),
	MIN_VALUE(0x100000),
	MAX_VALUE(0x200000),
	STD_VALUES(0x400000),
	STD_VALUES_EXCLUSIVE(0x800000),
	NO_READ(0x1000000),
	NO_WRITE(0x2000000),
	BY_REF(0x4000000),
	RET_VALUE(0x8000000),
	DEFAULT_VALUE(0x10000000),
	OPTIONAL(0x20000000),
	/**
	 * 0x80000000 does not fit a positive int, so this constant's value is negative, equal to
	 * Integer.MIN_VALUE.
	 */
	PROMOTE_VALUE(0x80000000);

	static {
		Native.register(NAttribute.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference ptr) {
				return NAttributesTypeOf(ptr);
			}
		}, NAttribute.class);
	}

	private static native int NAttributesTypeOf(HNObjectByReference pTypeObject);

	private static final Map<Integer, NAttribute> lookup = NTypes.getEnumMap(NAttribute.class);

	public static NAttribute get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static EnumSet<NAttribute> getSet(int value) {
		return NTypes.getEnumSet(value, lookup, NAttribute.class);
	}

	public static NType nativeTypeOf() {
		// ref starts as a null pointer slot and receives the type object's handle from the native
		// call.
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NAttributesTypeOf(ref));
		HNObject handle = ref.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// Released here only when wrapping failed
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	private int value;

	private NAttribute(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

}
