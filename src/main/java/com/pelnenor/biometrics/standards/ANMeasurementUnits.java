/*
 * Maps four native integer codes to Java constants and back, and fetches the native type
 * descriptor for the enumeration. Native binding and NTypeMap registration happen once, in the
 * static initializer, when the enum class is first initialized.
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

public enum ANMeasurementUnits implements NEnum {
	UNSPECIFIED(0),
	INCHES(1),
	MILLIMETERS(2),
	/**
	 * The value 3 equals INCHES | MILLIMETERS, that is 1 | 2, so this combined code has a constant
	 * of its own.
	 */
	INCHES_AND_MILLIMETERS(3);

	private int value;

	private static final Map<Integer, ANMeasurementUnits> lookup = NTypes
			.getEnumMap(ANMeasurementUnits.class);

	private ANMeasurementUnits(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return this.value;
	}

	public static ANMeasurementUnits get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private static native int ANMeasurementUnitsTypeOf(HNObjectByReference hType);

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANMeasurementUnitsTypeOf(hType));
		HNObject hValue = hType.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// the returned NType now owns the handle
			hValue = null;
			return value;
		} finally {
			// This call receives the handle only when fromHandle threw before hValue was cleared;
			// otherwise it receives null.
			NObject.unref(hValue);
		}
	}

	static {
		Native.register(ANMeasurementUnits.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference hType) {
				return ANMeasurementUnitsTypeOf(hType);
			}
		}, ANMeasurementUnits.class);
	}


}
