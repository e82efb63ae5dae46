/*
 * Copies ANFPrintPosition to and from a 24-byte native structure of six integers: two ANFMajorCase
 * codes, for fingerView and segment, followed by the left, right, top and bottom coordinates. Both
 * directions touch the memory directly, with no native calls.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.ANFMajorCase;
import com.pelnenor.biometrics.standards.ANFPrintPosition;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link ANFPrintPosition}: fingerView at 0, segment at 4, left at 8, right at 12, top at 16, bottom at 20.
 */
public final class ANFPrintPositionData extends NStructure<ANFPrintPosition> {

	public ANFPrintPositionData() {
		super(24);
	}

	@Override
	protected ANFPrintPosition doGetObject() {
		ANFPrintPosition value = new ANFPrintPosition();
		value.fingerView = ANFMajorCase.get(getInt(0));
		value.segment = ANFMajorCase.get(getInt(4));
		value.left = getInt(8);
		value.right = getInt(12);
		value.top = getInt(16);
		value.bottom = getInt(20);
		return value;
	}

	@Override
	protected void doSetObject(ANFPrintPosition value) {
		setInt(0, value.fingerView.getValue());
		setInt(4, value.segment.getValue());
		// Coordinates are copied as they are; nothing here checks their order or range.
		setInt(8, value.left);
		setInt(12, value.right);
		setInt(16, value.top);
		setInt(20, value.bottom);
	}
}
