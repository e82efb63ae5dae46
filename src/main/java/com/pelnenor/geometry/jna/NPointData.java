/*
 * Maps an android Point to an 8-byte native block of two ints, x at offset 0 and y at offset 4.
 */
package com.pelnenor.geometry.jna;

import android.graphics.Point;
import com.pelnenor.jna.NStructure;

/**
 * Native point layout: int x, y.
 */
public final class NPointData extends NStructure<Point> {

	public NPointData() {
		super(8);
	}

	@Override
	protected Point doGetObject() {
		return new Point(getInt(0), getInt(4));
	}

	@Override
	protected void doSetObject(Point value) {
		setInt(0, value.x);
		setInt(4, value.y);
	}
}
