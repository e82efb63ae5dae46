/*
 * Records a BDIFFPPosition with left, right, top and bottom bounds as a mutable structure,
 * registered with NTypeMap together with ANFSegmentData. The static block binds ANFSegmentTypeOf
 * to the native library before the registered callback or nativeTypeOf can call it. nativeTypeOf
 * checks that call's result code and wraps the returned handle as an NType.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANFSegmentData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class ANFSegment {

	static {
		Native.register(ANFSegment.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference nType) {
				return ANFSegmentTypeOf(nType);
			}
		}, ANFSegment.class, ANFSegmentData.class);
	}

	private static native int ANFSegmentTypeOf(HNObjectByReference type);

	/**
	 * Returns Pelnenor native type of this structure.
	 *
	 * @return Native type of this structure.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANFSegmentTypeOf(hType));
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

	public BDIFFPPosition position;
	public int left;
	public int right;
	public int top;
	public int bottom;

	public ANFSegment() {
		// Defaults to an UNKNOWN position with all four bounds at 0, the same zero bounds
		// ANFPrintPosition uses.
		this(BDIFFPPosition.UNKNOWN, 0, 0, 0, 0);
	}

	public ANFSegment(BDIFFPPosition position, int left, int right, int top, int bottom) {
		this.position = position;
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
	}
}
