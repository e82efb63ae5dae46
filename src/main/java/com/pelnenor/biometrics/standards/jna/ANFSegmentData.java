/*
 * Copies ANFSegment to and from a native structure: a BDIFFPPosition code at 0 and the left,
 * right, top and bottom coordinates at 4 to 16, read and written directly.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.ANFSegment;
import com.pelnenor.biometrics.standards.BDIFFPPosition;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link ANFSegment}: position at 0, left at 4, right at 8, top at 12, bottom at 16.
 */
public final class ANFSegmentData extends NStructure<ANFSegment> {

	public ANFSegmentData() {
		// 24 bytes, although the five integers end at offset 20; the last 4 bytes are not used.
		super(24);
	}

	@Override
	protected ANFSegment doGetObject() {
		ANFSegment value = new ANFSegment();
		value.position = BDIFFPPosition.get(getInt(0));
		value.left = getInt(4);
		value.right = getInt(8);
		value.top = getInt(12);
		value.bottom = getInt(16);
		return value;
	}

	@Override
	protected void doSetObject(ANFSegment value) {
		setInt(0, value.position.getValue());
		setInt(4, value.left);
		setInt(8, value.right);
		setInt(12, value.top);
		setInt(16, value.bottom);
	}
}
