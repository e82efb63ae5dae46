/*
 * Copies a finger position and an annotation code into and out of an 8-byte native block as two
 * int enum codes. doGetObject maps each back through its enum's get and passes them to the
 * constructor, position first.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.BDIFFPAnnotation;
import com.pelnenor.biometrics.standards.BDIFFPAnnotationCode;
import com.pelnenor.biometrics.standards.BDIFFPPosition;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link BDIFFPAnnotation}: position at 0, annotationCode at 4.
 */
public final class BDIFFPAnnotationData extends NStructure<BDIFFPAnnotation> {

	public BDIFFPAnnotationData() {
		super(8);
	}

	@Override
	protected BDIFFPAnnotation doGetObject() {
		return new BDIFFPAnnotation(BDIFFPPosition.get(getInt(0)), BDIFFPAnnotationCode.get(getInt(4)));
	}

	@Override
	protected void doSetObject(BDIFFPAnnotation value) {
		setInt(0, value.position.getValue());
		setInt(4, value.annotationCode.getValue());
	}
}
