/*
 * Converts RectD edges to and from 32 bytes of doubles at offsets 0, 8, 16 and 24. Width is right
 * - left, so the rectangle from (2, 3) to (10, 7) is stored as 2, 3, 8, 4.
 */
package com.pelnenor.geometry.jna;

import com.pelnenor.graphics.RectD;
import com.pelnenor.jna.NStructure;

/**
 * Native rectangle layout: double x, y, width, height; Java side holds left, top, right, bottom.
 */
public final class NRectDData extends NStructure<RectD> {

	public NRectDData() {
		super(32);
	}

	@Override
	protected RectD doGetObject() {
		double x = getDouble(0);
		double y = getDouble(8);
		return new RectD(x, y, x + getDouble(16), y + getDouble(24));
	}

	@Override
	protected void doSetObject(RectD value) {
		setDouble(0, value.left);
		setDouble(8, value.top);
		setDouble(16, value.right - value.left);
		setDouble(24, value.bottom - value.top);
	}
}
