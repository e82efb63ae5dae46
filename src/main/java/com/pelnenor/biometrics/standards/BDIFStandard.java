/*
 * Java enum for the standard a BDIF record follows, with each constant carrying its native
 * integer. get maps an integer back through a prebuilt map, isValid asks the native library
 * whether a code is valid, and nativeTypeOf wraps the native type handle as an NType. The static
 * block binds both native methods before registering the type lookup with NTypeMap.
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

public enum BDIFStandard implements NEnum {

	/**
	 * UNSPECIFIED has value -1 but ordinal 0, and ISO and ANSI are also off by one, so ordinal and
	 * native code differ for every constant; use getValue.
	 */
	UNSPECIFIED(-1), ISO(0), ANSI(1);

	private static final Map<Integer, BDIFStandard> lookup = NTypes.getEnumMap(BDIFStandard.class);
	private int value;

	private BDIFStandard(int value) {
		this.value = value;
	}

	private static native boolean BdifStandardIsValid(int standard);

	private static native int BdifStandardTypeOf(HNObjectByReference typeRef);

	public static BDIFStandard get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference handleRef = new HNObjectByReference();
		NResult.check(BdifStandardTypeOf(handleRef));
		HNObject ptr = handleRef.getValue();
		try {
			NType type = NObject.fromHandle(ptr, true, true, NType.class);
			// the handle is now owned by the returned type
			ptr = null;
			return type;
		} finally {
			NObject.unref(ptr);
		}
	}

	@Override
	public int getValue() {
		return value;
	}

	public boolean isValid() {
		// Validity is decided by the native library from the integer code alone, with no check on
		// the Java side.
		boolean result = BdifStandardIsValid(value);
		return result;
	}

	static {
		Native.register(BDIFStandard.class, NBiometrics.NATIVE_LIBRARY);

		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeRef) {
				return BdifStandardTypeOf(typeRef);
			}
		}, BDIFStandard.class);
	}

}
