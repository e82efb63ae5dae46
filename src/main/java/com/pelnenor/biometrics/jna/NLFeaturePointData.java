/*
 * Copies a face feature point to and from an 8-byte native structure: short x, y and code, then a
 * byte confidence at offset 6.
 */
package com.pelnenor.biometrics.jna;

import com.pelnenor.biometrics.NLFeaturePoint;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link NLFeaturePoint}: x at 0, y at 2, code at 4, confidence at 6.
 */
public final class NLFeaturePointData extends NStructure<NLFeaturePoint> {

	public NLFeaturePointData() {
		super(8);
	}

	@Override
	protected NLFeaturePoint doGetObject() {
		NLFeaturePoint value = new NLFeaturePoint();
		value.x = getShort(0);
		value.y = getShort(2);
		value.code = getShort(4);
		// Confidence occupies one byte, so only values that fit a Java byte round-trip.
		value.confidence = getByte(6);
		return value;
	}

	@Override
	protected void doSetObject(NLFeaturePoint value) {
		setShort(0, value.x);
		setShort(2, value.y);
		setShort(4, value.code);
		setByte(6, value.confidence);
	}
}
