/*
 * Copies a fingerprint delta to and from a 16-byte native structure with short x and y followed by
 * three int angles.
 */
package com.pelnenor.biometrics.jna;

import com.pelnenor.biometrics.NFDelta;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link NFDelta}: x at 0, y at 2, angle1 at 4, angle2 at 8, angle3 at 12.
 */
public final class NFDeltaData extends NStructure<NFDelta> {

	public NFDeltaData() {
		// 16 bytes is 2 + 2 for the coordinates plus 3 × 4 for the angles.
		super(16);
	}

	@Override
	protected NFDelta doGetObject() {
		NFDelta value = new NFDelta();
		value.x = getShort(0);
		value.y = getShort(2);
		value.angle1 = getInt(4);
		value.angle2 = getInt(8);
		value.angle3 = getInt(12);
		return value;
	}

	@Override
	protected void doSetObject(NFDelta value) {
		setShort(0, value.x);
		setShort(2, value.y);
		setInt(4, value.angle1);
		setInt(8, value.angle2);
		setInt(12, value.angle3);
	}
}
