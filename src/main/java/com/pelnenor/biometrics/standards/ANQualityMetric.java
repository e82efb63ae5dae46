/*
 * Registers the quality metric as a native type with no factory and no fields. Because the
 * constructor is private, no instance is made; the static block runs when the class is first
 * initialised, binding the native type-of function and adding it to the type map.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Quality metric of an ANSI/NIST record.
 */
public final class ANQualityMetric {

	static {
		Native.register(ANQualityMetric.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANQualityMetricTypeOf(hType);
			}
		}, ANQualityMetric.class);
	}

	private ANQualityMetric() {
	}

	private static native int ANQualityMetricTypeOf(HNObjectByReference typePointer);
}
