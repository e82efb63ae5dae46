/*
 * Maps SizeD to a 16-byte native block, width at offset 0 and height at offset 8, through its
 * getters because SizeD is immutable.
 */
package com.pelnenor.geometry.jna;

import com.pelnenor.graphics.SizeD;
import com.pelnenor.jna.NStructure;

/**
 * Native size layout: double width, height.
 */
public final class NSizeDData extends NStructure<SizeD> {

	public NSizeDData() {
		super(16);
	}

	@Override
	protected SizeD doGetObject() {
		return new SizeD(getDouble(0), getDouble(8));
	}

	@Override
	protected void doSetObject(SizeD value) {
		setDouble(0, value.getWidth());
		setDouble(8, value.getHeight());
	}
}
