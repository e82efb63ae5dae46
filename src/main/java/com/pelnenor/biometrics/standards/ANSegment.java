/*
 * Mutable pair of a byte segment position and a string file pointer, registered in NTypeMap
 * together with ANSegmentData so it maps to a native structure type. nativeTypeOf fetches that
 * type from the native library and wraps the handle, passing ownership to the returned NType.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANSegmentData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class ANSegment {

	static {
		Native.register(ANSegment.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return ANSegmentTypeOf(phType);
			}
		}, ANSegment.class, ANSegmentData.class);
	}

	public byte segmentPosition;
	public String internalFilePointer;

	public ANSegment() {
		// Defaults to position 0 and no file pointer.
		this((byte) 0, null);
	}

	public ANSegment(byte segmentPosition, String internalFilePointer) {
		this.segmentPosition = segmentPosition;
		this.internalFilePointer = internalFilePointer;
	}

	private static native int ANSegmentTypeOf(HNObjectByReference phType);

	public static NType nativeTypeOf() {
		NType handle = null;
		HNObjectByReference phType = new HNObjectByReference();
		// The status code goes to NResult.check before phType is read.
		NResult.check(ANSegmentTypeOf(phType));
		HNObject hType = phType.getValue();
		try {
			handle = NObject.fromHandle(hType, true, true, NType.class);
			// the returned object now owns the handle
			hType = null;
		} finally {
			// Only a handle that fromHandle failed to wrap is still held here; after success the
			// variable was cleared.
			NObject.unref(hType);
		}
		return handle;
	}
}
