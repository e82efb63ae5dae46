/*
 * Copies ANFPositionDescriptor to and from an 8-byte native structure of two integer codes, a
 * finger position at 0 and an ANFMajorCase portion at 4, reading and writing the memory directly.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.ANFMajorCase;
import com.pelnenor.biometrics.standards.ANFPositionDescriptor;
import com.pelnenor.biometrics.standards.BDIFFPPosition;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link ANFPositionDescriptor}: position at 0, portion at 4.
 */
public final class ANFPositionDescriptorData extends NStructure<ANFPositionDescriptor> {

	public ANFPositionDescriptorData() {
		super(8);
	}

	@Override
	protected ANFPositionDescriptor doGetObject() {
		ANFPositionDescriptor value = new ANFPositionDescriptor();
		value.position = BDIFFPPosition.get(getInt(0));
		value.portion = ANFMajorCase.get(getInt(4));
		return value;
	}

	@Override
	protected void doSetObject(ANFPositionDescriptor value) {
		// Both enum fields must be non-null; getValue on a null throws NullPointerException.
		setInt(0, value.position.getValue());
		setInt(4, value.portion.getValue());
	}
}
