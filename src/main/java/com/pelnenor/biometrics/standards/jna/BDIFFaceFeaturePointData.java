/*
 * Copies a face feature point into and out of a 24-byte native block. The type enum is stored as
 * an int code, then a one-byte code at 4 with bytes 5–7 unused, then x, y and z as ints.
 * doSetObject needs a non-null type because it calls getValue() on it.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.BDIFFaceFeaturePoint;
import com.pelnenor.biometrics.standards.BDIFFaceFeaturePointType;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link BDIFFaceFeaturePoint}: type at 0, code at 4, x at 8, y at 12, z at 16.
 */
public final class BDIFFaceFeaturePointData extends NStructure<BDIFFaceFeaturePoint> {

	public BDIFFaceFeaturePointData() {
		super(24);
	}

	@Override
	protected BDIFFaceFeaturePoint doGetObject() {
		BDIFFaceFeaturePoint value = new BDIFFaceFeaturePoint();
		value.type = BDIFFaceFeaturePointType.get(getInt(0));
		value.code = getByte(4);
		value.x = getInt(8);
		value.y = getInt(12);
		value.z = getInt(16);
		return value;
	}

	@Override
	protected void doSetObject(BDIFFaceFeaturePoint value) {
		setInt(0, value.type.getValue());
		setByte(4, value.code);
		setInt(8, value.x);
		setInt(12, value.y);
		setInt(16, value.z);
	}
}
