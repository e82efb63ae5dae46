package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANSourceContextRepresentationData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class ANSourceContextRepresentation {

	static {
		// Binds this class's native methods to the library before the type map registration below
		// can invoke ANSourceContextRepresentationTypeOf.
		Native.register(ANSourceContextRepresentation.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return ANSourceContextRepresentationTypeOf(phType);
			}
		}, ANSourceContextRepresentation.class, ANSourceContextRepresentationData.class);
	}

	/**
	 * References the image tagging in the user-defined image area of the logical record for the image record to be derived.
	 * Values in this field must be expressed as positive integer numbers ranging from 1 to 255. Number 0 must be used to
	 * express an unknown reference number or if the source reference field is not used for tagging.
	 */
	public int referenceNumber;

	/**
	 * Signals which logical segment to refer to.
	 * Values in this field must be expressed as positive integer numbers ranging from 0 to 255. Number 0 refers to an unsegmented
	 * derived image. Non-zero number correspond to the segment number in the sequence of monochrome segments within the image area.
	 * Start from top left and left to right down.
	 */
	public int segmentPosition;

	public ANSourceContextRepresentation() {
		// Zero for both means an unknown reference number and an unsegmented derived image.
		this(0, 0);
	}

	/**
	 * Stores both values as given; the 1 to 255 and 0 to 255 ranges in the field docs are not
	 * checked here.
	 */
	public ANSourceContextRepresentation(int referenceNumber, int segmentPosition) {
		this.referenceNumber = referenceNumber;
		this.segmentPosition = segmentPosition;
	}

	private static native int ANSourceContextRepresentationTypeOf(HNObjectByReference phType);

	public static NType nativeTypeOf() {
		NType handle = null;
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(ANSourceContextRepresentationTypeOf(phType));
		HNObject hType = phType.getValue();
		try {
			handle = NObject.fromHandle(hType, true, true, NType.class);
			// the returned object now owns the handle
			hType = null;
		} finally {
			// Non-null only when fromHandle threw, in which case the handle is released here.
			NObject.unref(hType);
		}
		return handle;
	}
}
