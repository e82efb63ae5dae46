/*
 * Maps SizeF to an 8-byte native block, width at offset 0 and height at offset 4, through its
 * getters because SizeF is immutable.
 */
package com.pelnenor.geometry.jna;

import com.pelnenor.graphics.SizeF;
import com.pelnenor.jna.NStructure;

/**
 * Native size layout: float width, height.
 */
public final class NSizeFData extends NStructure<SizeF> {

	public NSizeFData() {
		super(8);
	}

	@Override
	protected SizeF doGetObject() {
		return new SizeF(getFloat(0), getFloat(4));
	}

	@Override
	protected void doSetObject(SizeF value) {
		setFloat(0, value.getWidth());
		setFloat(4, value.getHeight());
	}
}
