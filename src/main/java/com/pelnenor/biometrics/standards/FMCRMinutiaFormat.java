/*
 * Maps the two native minutia format codes, 0 and 1, to Java constants. The static initializer
 * fills the value lookup that get reads, binds the native type query through JNA and registers it
 * with NTypeMap. nativeTypeOf asks the library for the matching NType.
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

public enum FMCRMinutiaFormat implements NEnum {

	COMPACT_SIZE(0),
	NORMAL_SIZE(1);

    // ===========================================================
    // Private fields
    // ===========================================================

	private static final Map<Integer, FMCRMinutiaFormat> LOOKUP;
	private final int value;

    // ===========================================================
    // 	Native Methods
    // ===========================================================

	static {
		LOOKUP = NTypes.getEnumMap(FMCRMinutiaFormat.class);
		// Native.register must run before FmcrMinutiaFormatTypeOf is called, or that native method
		// has no binding. The NTypeMap callback registered next calls the same method.
		Native.register(FMCRMinutiaFormat.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference ppType) {
				return FmcrMinutiaFormatTypeOf(ppType);
			}
		}, FMCRMinutiaFormat.class);
	}

	private static native int FmcrMinutiaFormatTypeOf(HNObjectByReference ppType);

    // ===========================================================
	// 	Special methods
	// ===========================================================

    public static FMCRMinutiaFormat get(int value) {
		// Resolves a native code through LOOKUP, so 1 resolves to NORMAL_SIZE.
		return NTypes.getEnum(value, LOOKUP);
	}

	public static NType nativeTypeOf() {
		int result;
		HNObjectByReference pType = new HNObjectByReference();
		result = FmcrMinutiaFormatTypeOf(pType);
		NResult.check(result);
		HNObject handle = pType.getValue();
		boolean success = false;
		NType value = null;
		try {
			// If wrapping throws, success stays false and the finally block unrefs the handle.
			// Otherwise the handle is kept by the returned NType and not released here.
			value = NObject.fromHandle(handle, true, true, NType.class);
			success = true;
			return value;
		} finally {
			if (!success) {
				NObject.unref(handle);
			}
		}
	}

    // ===========================================================
	// 	Interface Methods
	// ===========================================================

	@Override
	public int getValue() {
		return value;
	}

    // ===========================================================
	// 	Constructor
	// ===========================================================

	private FMCRMinutiaFormat(int value) {
		this.value = value;
	}
}
