/*
 * Copies a minutia to and from a 16-byte native structure, mixing shorts, an int type code and
 * single-byte angle and quality.
 */
package com.pelnenor.biometrics.jna;

import com.pelnenor.biometrics.NFMinutia;
import com.pelnenor.biometrics.NFMinutiaType;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link NFMinutia}: x at 0, y at 2, type at 4, angle at 8, quality at 9, curvature at 10, g at 12.
 */
public final class NFMinutiaData extends NStructure<NFMinutia> {

	public NFMinutiaData() {
		super(16);
	}

	@Override
	protected NFMinutia doGetObject() {
		NFMinutia value = new NFMinutia();
		value.x = getShort(0);
		value.y = getShort(2);
		// The stored int goes through NFMinutiaType.get to become a constant.
		value.type = NFMinutiaType.get(getInt(4));
		value.angle = getByte(8);
		value.quality = getByte(9);
		value.curvature = getShort(10);
		value.g = getShort(12);
		return value;
	}

	@Override
	protected void doSetObject(NFMinutia value) {
		setShort(0, value.x);
		setShort(2, value.y);
		// A null type throws here, after x and y have already been written.
		setInt(4, value.type.getValue());
		setByte(8, value.angle);
		setByte(9, value.quality);
		setShort(10, value.curvature);
		setShort(12, value.g);
	}
}
