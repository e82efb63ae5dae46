/*
 * Maps native text encoding codes 0 to 7 to enum constants and registers the enum with NTypeMap
 * against the core native library. get resolves a code through a map built when the enum is
 * initialized, and nativeTypeOf wraps the native type handle in an NType.
 */
package com.pelnenor.text;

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

public enum NEncoding implements NEnum {

	DEFAULT(0),

	UTF_8(1),

	ASCII(2),

	UTF_7(3),

	UTF_16_BE(4),

	UTF_16_LE(5),

	UTF_32_BE(6),

	UTF_32_LE(7);

	static {
		// Binds NEncodingTypeOf to the core library, not the media library; it must run before
		// nativeTypeOf is called.
		Native.register(NEncoding.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference type) {
				return NEncodingTypeOf(type);
			}
		}, NEncoding.class);
	}

	private static native int NEncodingTypeOf(HNObjectByReference type);

	// ==========================================================
	// Static Methods
	// ==========================================================

	public static NEncoding get(int value) {
		// Resolves a native code through lookup, for example 5 resolves to UTF_16_LE.
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		NResult.check(NEncodingTypeOf(ppType));
		HNObject hType = ppType.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			hType = null;
			// The NType now owns the handle, and clearing hType leaves the finally block to
			// release the raw handle only if fromHandle threw.
			return type;
		} finally {
			NObject.unref(hType);
		}
	}

	// ==========================================================
	// Instance Section
	// ==========================================================

	private static final Map<Integer, NEncoding> lookup = NTypes.getEnumMap(NEncoding.class);

	private int value;

	private NEncoding(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

}
