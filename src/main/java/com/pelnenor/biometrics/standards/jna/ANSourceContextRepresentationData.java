/*
 * Copies referenceNumber and segmentPosition into and out of an 8-byte native block as two ints.
 * No native call is made and there is nothing to dispose.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.ANSourceContextRepresentation;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link ANSourceContextRepresentation}: referenceNumber at 0, segmentPosition at 4.
 */
public final class ANSourceContextRepresentationData extends NStructure<ANSourceContextRepresentation> {

	public ANSourceContextRepresentationData() {
		super(8);
	}

	@Override
	protected ANSourceContextRepresentation doGetObject() {
		ANSourceContextRepresentation value = new ANSourceContextRepresentation();
		value.referenceNumber = getInt(0);
		value.segmentPosition = getInt(4);
		return value;
	}

	@Override
	protected void doSetObject(ANSourceContextRepresentation value) {
		setInt(0, value.referenceNumber);
		setInt(4, value.segmentPosition);
	}
}
