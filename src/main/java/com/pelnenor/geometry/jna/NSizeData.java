/*
 * Maps Size to an 8-byte native block, width at offset 0 and height at offset 4, through its
 * getters because Size is immutable.
 */
package com.pelnenor.geometry.jna;

import com.pelnenor.graphics.Size;
import com.pelnenor.jna.NStructure;

/**
 * Native size layout: int width, height.
 */
public final class NSizeData extends NStructure<Size> {

	public NSizeData() {
		super(8);
	}

	@Override
	protected Size doGetObject() {
		return new Size(getInt(0), getInt(4));
	}

	@Override
	protected void doSetObject(Size value) {
		setInt(0, value.getWidth());
		setInt(4, value.getHeight());
	}
}
