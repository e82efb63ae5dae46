/*
 * Converts RectF edges to and from 16 bytes of floats at offsets 0, 4, 8 and 12. Width is right -
 * left, so the rectangle from (2, 3) to (10, 7) is stored as 2, 3, 8, 4.
 */
package com.pelnenor.geometry.jna;

import android.graphics.RectF;
import com.pelnenor.jna.NStructure;

/**
 * Native rectangle layout: float x, y, width, height; Java side holds left, top, right, bottom.
 */
public final class NRectFData extends NStructure<RectF> {

	public NRectFData() {
		super(16);
	}

	@Override
	protected RectF doGetObject() {
		float x = getFloat(0);
		float y = getFloat(4);
		return new RectF(x, y, x + getFloat(8), y + getFloat(12));
	}

	@Override
	protected void doSetObject(RectF value) {
		setFloat(0, value.left);
		setFloat(4, value.top);
		setFloat(8, value.right - value.left);
		setFloat(12, value.bottom - value.top);
	}
}
