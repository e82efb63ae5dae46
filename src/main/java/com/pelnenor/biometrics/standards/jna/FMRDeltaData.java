/*
 * Copies a delta into and out of a 16-byte native block: x and y as shorts filling bytes 0–3, then
 * three int angles. Together they fill the block with no unused bytes.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.FMRDelta;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link FMRDelta}: x at 0, y at 2, angle1 at 4, angle2 at 8, angle3 at 12.
 */
public final class FMRDeltaData extends NStructure<FMRDelta> {

	public FMRDeltaData() {
		super(16);
	}

	@Override
	protected FMRDelta doGetObject() {
		FMRDelta value = new FMRDelta();
		value.x = getShort(0);
		value.y = getShort(2);
		value.angle1 = getInt(4);
		value.angle2 = getInt(8);
		value.angle3 = getInt(12);
		return value;
	}

	@Override
	protected void doSetObject(FMRDelta value) {
		setShort(0, value.x);
		setShort(2, value.y);
		setInt(4, value.angle1);
		setInt(8, value.angle2);
		setInt(12, value.angle3);
	}
}
