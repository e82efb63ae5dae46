/*
 * Copies a double core's x and y, both shorts, to and from an 8-byte native structure.
 */
package com.pelnenor.biometrics.jna;

import com.pelnenor.biometrics.NFDoubleCore;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link NFDoubleCore}: x at 0, y at 2.
 */
public final class NFDoubleCoreData extends NStructure<NFDoubleCore> {

	public NFDoubleCoreData() {
		// Eight bytes are allocated, but only the first four are read or written.
		super(8);
	}

	@Override
	protected NFDoubleCore doGetObject() {
		NFDoubleCore value = new NFDoubleCore();
		value.x = getShort(0);
		value.y = getShort(2);
		return value;
	}

	@Override
	protected void doSetObject(NFDoubleCore value) {
		setShort(0, value.x);
		setShort(2, value.y);
	}
}
