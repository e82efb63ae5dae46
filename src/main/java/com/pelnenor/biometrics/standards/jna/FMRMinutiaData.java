/*
 * Copies a minutia into and out of a 16-byte native block: x and y shorts, the type enum as an int
 * code, then angle and quality as single signed bytes, leaving bytes 10–15 unused. doSetObject
 * needs a non-null type.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.BDIFFPMinutiaType;
import com.pelnenor.biometrics.standards.FMRMinutia;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link FMRMinutia}: x at 0, y at 2, type at 4, angle at 8, quality at 9.
 */
public final class FMRMinutiaData extends NStructure<FMRMinutia> {

	public FMRMinutiaData() {
		super(16);
	}

	@Override
	protected FMRMinutia doGetObject() {
		FMRMinutia value = new FMRMinutia();
		value.x = getShort(0);
		value.y = getShort(2);
		value.type = BDIFFPMinutiaType.get(getInt(4));
		value.angle = getByte(8);
		value.quality = getByte(9);
		return value;
	}

	@Override
	protected void doSetObject(FMRMinutia value) {
		setShort(0, value.x);
		setShort(2, value.y);
		setInt(4, value.type.getValue());
		setByte(8, value.angle);
		setByte(9, value.quality);
	}
}
