/*
 * Maps fixed integer codes to resolution-determination constants and ties the enum to its native
 * type descriptor. The static block builds the code-to-constant lookup used by get, binds the
 * native method, and registers the enum with the type map through a callback. nativeTypeOf asks
 * the native library for the type handle and wraps it as an NType.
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

public enum ANResolutionDetermination implements NEnum {
	FLATBED_SCANNER(1), FIXED_RESOLUTION_DEVICE(2), RULER(3), STANDARD_FORM(4), HUMAN(5), AUTOMATED_PROCESS(6);

	private static final Map<Integer, ANResolutionDetermination> lookup;
	static {
		lookup = NTypes.getEnumMap(ANResolutionDetermination.class);
		// The native method must be bound before anything calls it, including the type-map
		// callback registered next.
		Native.register(ANResolutionDetermination.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference obj) {
				return ANResolutionDeterminationTypeOf(obj);
			}
		}, ANResolutionDetermination.class);
	}
	private static native int ANResolutionDeterminationTypeOf(HNObjectByReference anResolutionDetermination);

	public static ANResolutionDetermination get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference handleRef = new HNObjectByReference();
		// A failing native result becomes an exception here, so the handle is read only after
		// success.
		NResult.check(ANResolutionDeterminationTypeOf(handleRef));
		HNObject handle = handleRef.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// The returned object now owns the handle, so it must not be released here
			handle = null;
			return type;
		} finally {
			// The handle is still non-null here only when fromHandle threw, so that unwrapped
			// handle is released rather than leaked.
			NObject.unref(handle);
		}
	}

	/**
	 * The code given in the constant list, e.g. 5 for HUMAN, which getValue reports.
	 */
	private int value;

	private ANResolutionDetermination(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
