/*
 * Holds a code string and a descriptive string as a mutable value and registers the class with
 * NTypeMap as a structure backed by ANPatternedInjuryData. The static block binds
 * ANPatternedInjuryTypeOf before adding the callback that calls it, and nativeTypeOf calls the
 * same function to return the type descriptor as an NType.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANPatternedInjuryData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class ANPatternedInjury {

	public String code;
	public String descriptiveText;

	/**
	 * Both strings start null until they are set through the public fields.
	 */
	public ANPatternedInjury() {
		this(null, null);
	}

	public ANPatternedInjury(String code, String descriptiveText) {
		this.code = code;
		this.descriptiveText = descriptiveText;
	}

	private static native int ANPatternedInjuryTypeOf(HNObjectByReference hType);

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANPatternedInjuryTypeOf(hType));
		HNObject hValue = hType.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// the returned NType now owns the handle
			hValue = null;
			return value;
		} finally {
			// hValue is non-null here only if fromHandle threw.
			NObject.unref(hValue);
		}
	}

	static {
		Native.register(ANPatternedInjury.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference hType) {
				return ANPatternedInjuryTypeOf(hType);
			}
		}, ANPatternedInjury.class, ANPatternedInjuryData.class);
    }
}
