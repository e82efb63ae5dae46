/*
 * Maps PointD to a 16-byte native block, with x at offset 0 and y at offset 8, read and written
 * field by field.
 */
package com.pelnenor.geometry.jna;

import com.pelnenor.graphics.PointD;
import com.pelnenor.jna.NStructure;

/**
 * Native point layout: double x, y.
 */
public final class NPointDData extends NStructure<PointD> {

	public NPointDData() {
		super(16);
	}

	@Override
	protected PointD doGetObject() {
		return new PointD(getDouble(0), getDouble(8));
	}

	@Override
	protected void doSetObject(PointD value) {
		setDouble(0, value.x);
		setDouble(8, value.y);
	}
}
