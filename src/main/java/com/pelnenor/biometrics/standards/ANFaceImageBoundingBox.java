/*
 * Stores a face bounding box as four integer offsets plus an ANFacePosition, in public fields that
 * callers read and write directly. Class loading binds ANFaceImageBoundingBoxTypeOf to the native
 * library. It then registers the class with NTypeMap next to ANFaceImageBoundingBoxData, using a
 * callback that calls that function. nativeTypeOf calls the same function and wraps the resulting
 * handle as an NType.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANFaceImageBoundingBoxData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class ANFaceImageBoundingBox {

	static {
		Native.register(ANFaceImageBoundingBox.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference nType) {
				return ANFaceImageBoundingBoxTypeOf(nType);
			}
		}, ANFaceImageBoundingBox.class, ANFaceImageBoundingBoxData.class);
	}

	private static native int ANFaceImageBoundingBoxTypeOf(HNObjectByReference type);

	/**
	 * Returns Pelnenor native type of this structure.
	 *
	 * @return Native type of this structure.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANFaceImageBoundingBoxTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// Ownership of the handle has passed to the returned object
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Offsets are kept as given, with no check that left is below right or that top is below
	 * bottom.
	 */
	public int leftHorzOffset;
	public int rightHorzOffset;
	public int topVertOffset;
	public int bottomVertOffset;
	public ANFacePosition facePosition;

	public ANFaceImageBoundingBox() {
		// Gives an all-zero box with UNSPECIFIED, whose code in ANFacePosition is 0.
		this(0, 0, 0, 0, ANFacePosition.UNSPECIFIED);
	}

	public ANFaceImageBoundingBox(int leftHorzOffset, int rightHorzOffset, int topVertOffset, int bottomVertOffset, ANFacePosition facePosition) {
		this.leftHorzOffset = leftHorzOffset;
		this.rightHorzOffset = rightHorzOffset;
		this.topVertOffset = topVertOffset;
		this.bottomVertOffset = bottomVertOffset;
		this.facePosition = facePosition;
	}
}
