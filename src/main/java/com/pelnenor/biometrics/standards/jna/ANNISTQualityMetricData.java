/*
 * Copies an ANNISTQualityMetric into and out of an 8-byte native block. doSetObject writes the
 * position enum as its int code and the score as one byte. doGetObject always builds a new object
 * from those same offsets.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.ANNISTQualityMetric;
import com.pelnenor.biometrics.standards.BDIFFPPosition;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link ANNISTQualityMetric}: position at 0, score at 4.
 */
public final class ANNISTQualityMetricData extends NStructure<ANNISTQualityMetric> {

	public ANNISTQualityMetricData() {
		super(8);
	}

	@Override
	protected ANNISTQualityMetric doGetObject() {
		ANNISTQualityMetric value = new ANNISTQualityMetric();
		value.position = BDIFFPPosition.get(getInt(0));
		value.score = getByte(4);
		return value;
	}

	@Override
	protected void doSetObject(ANNISTQualityMetric value) {
		// position must be non-null, because its int code is read with getValue() before anything
		// is written.
		setInt(0, value.position.getValue());
		setByte(4, value.score);
	}
}
