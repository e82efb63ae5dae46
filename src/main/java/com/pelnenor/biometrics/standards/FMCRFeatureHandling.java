/*
 * Maps the native feature-handling codes to Java constants whose values are single bits, so
 * several can be combined in one int. The static initializer builds the value lookup, binds the
 * native type query through JNA and registers that query with NTypeMap. get and getSet resolve
 * ints through the lookup, and nativeTypeOf asks the library for the matching NType.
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

import java.util.EnumSet;
import java.util.Map;

public enum FMCRFeatureHandling implements NEnum {

	/**
	 * Each value is a distinct bit. For example, RIDGE_COUNTS | DELTA_POINTS gives 0x05, a single
	 * int that can be passed to getSet.
	 */
	RIDGE_COUNTS(0x01),
	CORE_POINTS(0x02),
	DELTA_POINTS(0x04),
	CELL_QUALITY(0x08);

    // ===========================================================
    // Private fields
    // ===========================================================

	private static final Map<Integer, FMCRFeatureHandling> LOOKUP;
	private final int value;

    // ===========================================================
    // 	Native Methods
    // ===========================================================

	static {
		// LOOKUP is filled before anything else in the initializer, so get and getSet never read
		// it while it is still null.
		LOOKUP = NTypes.getEnumMap(FMCRFeatureHandling.class);
		Native.register(FMCRFeatureHandling.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference ppType) {
				return FmcrFeatureHandlingTypeOf(ppType);
			}
		}, FMCRFeatureHandling.class);
	}

	private static native int FmcrFeatureHandlingTypeOf(HNObjectByReference ppType);

    // ===========================================================
	// 	Special methods
	// ===========================================================

    public static FMCRFeatureHandling get(int value) {
		return NTypes.getEnum(value, LOOKUP);
	}

	public static EnumSet<FMCRFeatureHandling> getSet(int value) {
		return NTypes.getEnumSet(value, LOOKUP, FMCRFeatureHandling.class);
	}

	public static NType nativeTypeOf() {
		int result;
		HNObjectByReference pType = new HNObjectByReference();
		result = FmcrFeatureHandlingTypeOf(pType);
		NResult.check(result);
		HNObject handle = pType.getValue();
		// The flag records whether wrapping succeeded. The finally block releases the native
		// handle only on failure, so an exception thrown by fromHandle does not leave the handle
		// referenced. On success the handle stays with the returned NType.
		boolean success = false;
		NType value = null;
		try {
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

	private FMCRFeatureHandling(int value) {
		this.value = value;
	}
}
