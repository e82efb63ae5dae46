/*
 * Mutable lower and upper wavelength bounds, registered in NTypeMap alongside ANSpectrumData so
 * the class maps to a native structure type. nativeTypeOf fetches that type from the native
 * library and wraps it.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANSpectrumData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class ANSpectrum {

	static {
		Native.register(ANSpectrum.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return ANSpectrumTypeOf(phType);
			}
		}, ANSpectrum.class, ANSpectrumData.class);
	}

	/**
	 * Color wavelength lower bound
	 * value expressed in nanometers.
	 */
	public short lowerBound;

	/**
	 * Color wavelength upper bound
	 * value expressed in nanometers.
	 */
	public short upperBound;

	/**
	 * Both bounds default to 0.
	 */
	public ANSpectrum() {
		this((short) 0, (short) 0);
	}

	/**
	 * Bounds are shorts, so callers converting from int must cast, and values above 32767 wrap:
	 * (short) 40000 becomes -25536.
	 */
	public ANSpectrum(short lowerBound, short upperBound) {
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}

	private static native int ANSpectrumTypeOf(HNObjectByReference phType);

	public static NType nativeTypeOf() {
		NType handle = null;
		HNObjectByReference phType = new HNObjectByReference();
		// The native status is checked before the handle is read from phType.
		NResult.check(ANSpectrumTypeOf(phType));
		HNObject hType = phType.getValue();
		try {
			handle = NObject.fromHandle(hType, true, true, NType.class);
			// the returned object now owns the handle
			hType = null;
		} finally {
			// Releases the handle only if fromHandle threw before the variable was cleared.
			NObject.unref(hType);
		}
		return handle;
	}
}
