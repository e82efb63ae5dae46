/*
 * Copies an NRange to and from an 8-byte native buffer, with from at offset 0 and to at offset 4.
 */
package com.pelnenor.util.jna;

import com.pelnenor.jna.NStructure;
import com.pelnenor.util.NRange;

/**
 * Native layout of NRange: int32 from, int32 to.
 */
public final class NRangeData extends NStructure<NRange> {

	public NRangeData() {
		super(8);
	}

	@Override
	protected NRange doGetObject() {
		return new NRange(getInt(0), getInt(4));
	}

	@Override
	protected void doSetObject(NRange value) {
		setInt(0, value.from);
		setInt(4, value.to);
	}
}
