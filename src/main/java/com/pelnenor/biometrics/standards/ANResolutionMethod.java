/*
 * Holds a publicly mutable record of how a resolution was determined: a determination kind, a
 * scale length with its units, the x and y coordinates of points A and B, and a comment. The
 * static block binds the native type function, then registers this class as a structure paired
 * with ANResolutionMethodData, so the type map can relate the Java class to its native layout.
 * nativeTypeOf fetches the native type descriptor and wraps it as an NType.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANResolutionMethodData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class ANResolutionMethod {

	public ANResolutionDetermination resolutionDetermination;
	public int scaleLength;
	public ANMeasurementUnits scaleUnits;
	public int pointAX;
	public int pointAY;
	public int pointBX;
	public int pointBY;
	public String comment;

	static {
		// Binding must come first because the registered callback calls the native method.
		Native.register(ANResolutionMethod.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference obj) {
				return ANResolutionMethodTypeOf(obj);
			}
		}, ANResolutionMethod.class, ANResolutionMethodData.class);
	}
	private static native int ANResolutionMethodTypeOf(HNObjectByReference anResolutionDetermination);

	public ANResolutionMethod() {
		// The defaults are STANDARD_FORM, UNSPECIFIED units, zero for the scale length and all
		// four coordinates, and a null comment.
		this(ANResolutionDetermination.STANDARD_FORM, 0, ANMeasurementUnits.UNSPECIFIED, 0, 0, 0, 0, null);
	}

	public ANResolutionMethod(ANResolutionDetermination resolutionDetermination, int scaleLength, ANMeasurementUnits scaleUnits, int pointAX, int pointAY, int pointBX, int pointBY, String comment) {
		this.resolutionDetermination = resolutionDetermination;
		this.scaleLength = scaleLength;
		this.scaleUnits = scaleUnits;
		this.pointAX = pointAX;
		this.pointAY = pointAY;
		this.pointBX = pointBX;
		this.pointBY = pointBY;
		this.comment = comment;
	}

	public static NType nativeTypeOf() {
		HNObjectByReference handleRef = new HNObjectByReference();
		// A failing result code throws here, before the handle is read.
		NResult.check(ANResolutionMethodTypeOf(handleRef));
		HNObject handle = handleRef.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// The returned object now owns the handle, so it must not be released here
			handle = null;
			return type;
		} finally {
			// The handle is non-null here only if fromHandle failed, so only an unwrapped handle
			// is released.
			NObject.unref(handle);
		}
	}
}
