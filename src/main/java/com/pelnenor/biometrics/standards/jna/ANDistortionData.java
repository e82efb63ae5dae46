/*
 * Copies ANDistortion to and from a 16-byte native structure of three integer enum codes. With no
 * strings, both directions read and write the memory directly, and no native functions or disposal
 * are needed.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.ANDistortion;
import com.pelnenor.biometrics.standards.ANDistortionCode;
import com.pelnenor.biometrics.standards.ANDistortionMeasurementCode;
import com.pelnenor.biometrics.standards.ANDistortionSeverityCode;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link ANDistortion}: code at 0, measurementCode at 4, severityCode at 8.
 */
public final class ANDistortionData extends NStructure<ANDistortion> {

	public ANDistortionData() {
		// 16 bytes for three 4-byte codes at 0, 4 and 8; the last 4 bytes are never read or
		// written.
		super(16);
	}

	@Override
	protected ANDistortion doGetObject() {
		ANDistortion value = new ANDistortion();
		value.code = ANDistortionCode.get(getInt(0));
		value.measurementCode = ANDistortionMeasurementCode.get(getInt(4));
		value.severityCode = ANDistortionSeverityCode.get(getInt(8));
		return value;
	}

	@Override
	protected void doSetObject(ANDistortion value) {
		setInt(0, value.code.getValue());
		setInt(4, value.measurementCode.getValue());
		setInt(8, value.severityCode.getValue());
	}
}
