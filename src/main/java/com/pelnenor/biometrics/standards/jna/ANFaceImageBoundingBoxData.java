/*
 * Copies ANFaceImageBoundingBox to and from a 24-byte native structure: four integer offsets at 0
 * to 12 and an ANFacePosition code at 16. All are read and written directly, without native calls.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.ANFaceImageBoundingBox;
import com.pelnenor.biometrics.standards.ANFacePosition;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link ANFaceImageBoundingBox}: leftHorzOffset at 0, rightHorzOffset at 4, topVertOffset at 8, bottomVertOffset at 12, facePosition at 16.
 */
public final class ANFaceImageBoundingBoxData extends NStructure<ANFaceImageBoundingBox> {

	public ANFaceImageBoundingBoxData() {
		// Five 4-byte fields fill 20 bytes; the remaining 4 of the 24 are untouched.
		super(24);
	}

	@Override
	protected ANFaceImageBoundingBox doGetObject() {
		ANFaceImageBoundingBox value = new ANFaceImageBoundingBox();
		value.leftHorzOffset = getInt(0);
		value.rightHorzOffset = getInt(4);
		value.topVertOffset = getInt(8);
		value.bottomVertOffset = getInt(12);
		value.facePosition = ANFacePosition.get(getInt(16));
		return value;
	}

	@Override
	protected void doSetObject(ANFaceImageBoundingBox value) {
		setInt(0, value.leftHorzOffset);
		setInt(4, value.rightHorzOffset);
		setInt(8, value.topVertOffset);
		setInt(12, value.bottomVertOffset);
		// facePosition must be non-null, as its getValue is called.
		setInt(16, value.facePosition.getValue());
	}
}
