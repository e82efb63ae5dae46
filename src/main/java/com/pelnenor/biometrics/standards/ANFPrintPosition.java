/*
 * Describes a print position as two ANFMajorCase codes, fingerView and segment, plus left, right,
 * top and bottom bounds, all held in public mutable fields. The class is registered with NTypeMap
 * next to ANFPrintPositionData. Its native type comes from ANFPrintPositionTypeOf, which is bound
 * to NBiometrics.NATIVE_LIBRARY when the class loads.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANFPrintPositionData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class ANFPrintPosition {

	static {
		Native.register(ANFPrintPosition.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference nType) {
				return ANFPrintPositionTypeOf(nType);
			}
		}, ANFPrintPosition.class, ANFPrintPositionData.class);
	}

	private static native int ANFPrintPositionTypeOf(HNObjectByReference type);

	/**
	 * Returns Pelnenor native type of this structure.
	 *
	 * @return Native type of this structure.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		// The native call's result code goes through NResult.check before the handle it wrote into
		// hType is read.
		NResult.check(ANFPrintPositionTypeOf(hType));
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

	public ANFMajorCase fingerView;
	public ANFMajorCase segment;
	/**
	 * The four bounds are plain ints stored as given; the constructor does not compare left with
	 * right or top with bottom.
	 */
	public int left;
	public int right;
	public int top;
	public int bottom;

	public ANFPrintPosition() {
		// Both case codes default to NA and every bound defaults to 0.
		this(ANFMajorCase.NA, ANFMajorCase.NA, 0, 0, 0, 0);
	}

	public ANFPrintPosition(ANFMajorCase fingerView, ANFMajorCase segment, int left, int right, int top, int bottom) {
		this.fingerView = fingerView;
		this.segment = segment;
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
	}
}
