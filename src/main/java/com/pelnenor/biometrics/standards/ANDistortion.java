package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANDistortionData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Image distortion description.
 */
public final class ANDistortion {

	/**
	 * Code indicating the kind of distortion.
	 */
	public ANDistortionCode code;
	/**
	 * Code indicating the method used to detect the distortion.
	 */
	public ANDistortionMeasurementCode measurementCode;
	/**
	 * Code indicating the severity of the distortion.
	 */
	public ANDistortionSeverityCode severityCode;

	static {
		// Binds the native method during class initialization, before the structure callback below
		// can call it.
		Native.register(ANDistortion.class, NBiometrics.NATIVE_LIBRARY);
		// Pairs this class with ANDistortionData and a deferred native type lookup.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return ANDistortionTypeOf(phType);
			}
		}, ANDistortion.class, ANDistortionData.class);
	}

	public ANDistortion() {
		// None of the three enums has a zero value, so the defaults are explicit constants: BARREL
		// (1), CALCULATED (2) and MILD (1).
		this(ANDistortionCode.BARREL, ANDistortionMeasurementCode.CALCULATED, ANDistortionSeverityCode.MILD);
	}

	/**
	 * No null checks are made. The public fields accept any value afterwards too.
	 */
	public ANDistortion(ANDistortionCode code, ANDistortionMeasurementCode measurementCode, ANDistortionSeverityCode severityCode) {
		this.code = code;
		this.measurementCode = measurementCode;
		this.severityCode = severityCode;
	}

	private static native int ANDistortionTypeOf(HNObjectByReference phType);

	/**
	 * Gets the native type of this type.
	 * @return the native type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		int result = ANDistortionTypeOf(phType);
		NResult.check(result);
		HNObject hType = phType.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// Ownership of the handle has passed to the returned object
			hType = null;
			return type;
		} finally {
			// Only a handle that fromHandle did not take over is still held here.
			NObject.unref(hType);
		}
	}
}
