/*
 * Maps native memory-type codes to enum constants and returns the native type descriptor; loading
 * the class builds the lookup, binds the native method and registers it with the type map.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Native;

import java.util.Map;

public enum NMemoryType implements NEnum {

	NONE(0),
	DEFAULT(1),
	ALIGNED(2),
	STANDARD(3),
	WIN32_LOCAL(4),
	WIN32_GLOBAL(5),
	CUSTOM(15);

	private static final Map<Integer, NMemoryType> lookup;
	private int value;
	static {
		lookup = NTypes.getEnumMap(NMemoryType.class);
		// Must run before anything calls NMemoryTypeTypeOf, including the callback registered
		// next.
		Native.register(NMemoryType.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference hnObject) {
				return NMemoryTypeTypeOf(hnObject);
			}
		}, NMemoryType.class);
	}

	private NMemoryType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	private static native int NMemoryTypeTypeOf(HNObjectByReference hnObject);

	/**
	 * For example, 15 resolves to CUSTOM through the map built when the class loads.
	 */
	public static NMemoryType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		NType result;
		final HNObjectByReference handle = new HNObjectByReference();
		NResult.check(NMemoryTypeTypeOf(handle));
		HNObject value = handle.getValue();
		try {
			result = NObject.fromHandle(value, true, true, NType.class);
			// The handle is now owned by the returned object.
			value = null;
		} finally {
			// value is non-null here only if fromHandle threw, so the handle is released only on
			// that path.
			NObject.unref(value);
		}
		return result;
	}
}
