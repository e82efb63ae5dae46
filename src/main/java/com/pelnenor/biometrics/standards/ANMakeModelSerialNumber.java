/*
 * Holds three mutable strings as a plain Java value and registers the class with NTypeMap through
 * addStructure, paired with a JNA data class. The static block binds the native type-of function
 * first and then registers the callback that calls it. nativeTypeOf calls the same function
 * directly and wraps the returned handle as an NType.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANMakeModelSerialNumberData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class ANMakeModelSerialNumber {

	public String make;
	public String model;
	public String serialNumber;

	/**
	 * Leaves all three fields null, so callers set them afterwards through the public fields.
	 */
	public ANMakeModelSerialNumber() {
		this(null, null, null);
	}

	public ANMakeModelSerialNumber(String make, String model, String serialNumber) {
		this.make = make;
		this.model = model;
		this.serialNumber = serialNumber;
	}

	private static native int ANMakeModelSerialNumberTypeOf(HNObjectByReference hType);

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANMakeModelSerialNumberTypeOf(hType));
		HNObject hValue = hType.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// the returned NType now owns the handle
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	static {
		Native.register(ANMakeModelSerialNumber.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference hType) {
				return ANMakeModelSerialNumberTypeOf(hType);
			}
		}, ANMakeModelSerialNumber.class, ANMakeModelSerialNumberData.class);
	}
}
