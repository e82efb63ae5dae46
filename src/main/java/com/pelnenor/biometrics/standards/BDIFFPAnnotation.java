/*
 * Couples a finger position with an annotation code and registers the class as a structure type
 * laid out natively by BDIFFPAnnotationData. Both fields are public enum references that the
 * constructor stores unchecked, so either may be null.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.BDIFFPAnnotationData;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Annotation of a finger position in a finger image record.
 */
public final class BDIFFPAnnotation {

	public BDIFFPPosition position;
	public BDIFFPAnnotationCode annotationCode;

	static {
		Native.register(BDIFFPAnnotation.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return BdifFPAnnotationTypeOf(hType);
			}
		}, BDIFFPAnnotation.class, BDIFFPAnnotationData.class);
	}

	public BDIFFPAnnotation(BDIFFPPosition position, BDIFFPAnnotationCode annotationCode) {
		this.position = position;
		this.annotationCode = annotationCode;
	}

	private static native int BdifFPAnnotationTypeOf(HNObjectByReference hType);
}
