/*
 * Maps the three native seek origins (beginning, current position, end) to Java constants and
 * back. Ints are resolved through a map that is built once from the constants. Loading the class
 * binds its one native method and registers the enum with NTypeMap.
 */
package com.pelnenor.io;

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

public enum NSeekOrigin implements NEnum {

	BEGIN(0x0),
	CURRENT(0x1),
	END(0x2);

	/**
	 * Keyed by each constant's getValue result, so get(2) resolves to END.
	 */
	private static final Map<Integer, NSeekOrigin> lookup = NTypes.getEnumMap(NSeekOrigin.class);

	static {
		Native.register(NSeekOrigin.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NSeekOriginTypeOf(hType);
			}
		}, NSeekOrigin.class);
	}

	private int value;

	private NSeekOrigin(int value) {
		this.value = value;
	}

	private static native int NSeekOriginTypeOf(HNObjectByReference phType);

	public static NSeekOrigin get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		final HNObjectByReference hType = new HNObjectByReference();
		int result = NSeekOriginTypeOf(hType);
		NResult.check(result);
		final HNObject handle = hType.getValue();
		NType type;
		try {
			// If wrapping the handle throws, the handle is released before the exception is
			// rethrown, so the native type reference is not leaked.
			type = NObject.fromHandle(handle, true, true, NType.class);
		} catch (Throwable e) {
			NObject.unref(handle);
			throw e;
		}
		NObject.unref(null);
		return type;
	}

	@Override
	public int getValue() {
		return value;
	}
}
