/*
 * Copies a fingerprint core between a Java object and an 8-byte native structure: two shorts for x
 * and y, then an int for angle.
 */
package com.pelnenor.biometrics.jna;

import com.pelnenor.biometrics.NFCore;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link NFCore}: x at 0, y at 2, angle at 4.
 */
public final class NFCoreData extends NStructure<NFCore> {

	public NFCoreData() {
		super(8);
	}

	@Override
	protected NFCore doGetObject() {
		NFCore value = new NFCore();
		value.x = getShort(0);
		value.y = getShort(2);
		// The angle is a full int at offset 4, after the two 2-byte coordinates.
		value.angle = getInt(4);
		return value;
	}

	@Override
	protected void doSetObject(NFCore value) {
		setShort(0, value.x);
		setShort(2, value.y);
		setInt(4, value.angle);
	}
}
