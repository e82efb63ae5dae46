/*
 * Converts android Rect edges to and from 16 bytes of ints at offsets 0, 4, 8 and 12. Width is
 * right - left, so the rectangle from (2, 3) to (10, 7) is stored as 2, 3, 8, 4.
 */
package com.pelnenor.geometry.jna;

import android.graphics.Rect;
import com.pelnenor.jna.NStructure;

/**
 * Native rectangle layout: int x, y, width, height; Java side holds left, top, right, bottom.
 */
public final class NRectData extends NStructure<Rect> {

	public NRectData() {
		super(16);
	}

	@Override
	protected Rect doGetObject() {
		int x = getInt(0);
		int y = getInt(4);
		return new Rect(x, y, x + getInt(8), y + getInt(12));
	}

	@Override
	protected void doSetObject(Rect value) {
		setInt(0, value.left);
		setInt(4, value.top);
		setInt(8, value.right - value.left);
		setInt(12, value.bottom - value.top);
	}
}
