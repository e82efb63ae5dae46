/*
 * Holds an annotation's date and three descriptive strings. The constructor takes a Date, but the
 * field stores the long that NTypes.toNativeDate produces. The static block registers the class
 * with ANAnnotationData as its native structure form.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANAnnotationData;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Date;

/**
 * Processing annotation of an ANSI/NIST record. gmt is the native date of the annotation.
 */
public final class ANAnnotation {

	/**
	 * Stores the native date value, not milliseconds from a Date, so code that assigns it directly
	 * must supply a value in the native form.
	 */
	public long gmt;
	public String processingAlgorithmName;
	public String algorithmOwner;
	public String processDescription;

	static {
		Native.register(ANAnnotation.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANAnnotationTypeOf(hType);
			}
		}, ANAnnotation.class, ANAnnotationData.class);
	}

	public ANAnnotation(Date gmt, String processingAlgorithmName, String algorithmOwner, String processDescription) {
		// The Date goes through NTypes.toNativeDate with true as its second argument, and only the
		// converted long is kept.
		this.gmt = NTypes.toNativeDate(gmt, true);
		this.processingAlgorithmName = processingAlgorithmName;
		this.algorithmOwner = algorithmOwner;
		this.processDescription = processDescription;
	}

	private static native int ANAnnotationTypeOf(HNObjectByReference hType);
}
