/*
 * Mutable holder for measurement units and three descriptive strings that the static block pairs
 * with ANRulerData in NTypeMap, so values of this class can map to a native structure type.
 * nativeTypeOf asks the native library for that type and returns it wrapped as an NType.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANRulerData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class ANRuler {

	static {
		// Binds the private native method below to the biometrics library; the type-of callback
		// registered next calls that method.
		Native.register(ANRuler.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return ANRulerTypeOf(phType);
			}
		}, ANRuler.class, ANRulerData.class);
	}

	public ANMeasurementUnits units;
	public String make;
	public String model;
	public String fpFormNumber;

	/**
	 * Defaults to UNSPECIFIED units with make, model and form number all null.
	 */
	public ANRuler() {
		this(ANMeasurementUnits.UNSPECIFIED, null, null, null);
	}

	public ANRuler(ANMeasurementUnits units, String make,
			String model, String fpFormNumber) {

		this.units = units;
		this.make = make;
		this.model = model;
		this.fpFormNumber = fpFormNumber;
	}

	private static native int ANRulerTypeOf(HNObjectByReference phType);

	public static NType nativeTypeOf() {
		NType handle = null;
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(ANRulerTypeOf(phType));
		HNObject hType = phType.getValue();
		try {
			handle = NObject.fromHandle(hType, true, true, NType.class);
			// the returned object now owns the handle
			hType = null;
		} finally {
			// Reached with a live handle only when fromHandle throws; after success hType is null,
			// so the wrapper keeps sole ownership.
			NObject.unref(hType);
		}
		return handle;
	}
}
