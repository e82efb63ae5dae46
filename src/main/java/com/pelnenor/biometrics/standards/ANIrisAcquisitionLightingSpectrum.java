package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Map;

/**
 * Codes 0 to 5 run without gaps; OTHER is 255, so codes 6 to 254 have no constant.
 */
public enum ANIrisAcquisitionLightingSpectrum implements NEnum {

	/**
	 * Unknown
	 */
	UNSPECIFIED(0),
	/**
	 * NIR. PPoint wavelength is &lt;920nm.
	 */
	NIR(1),
	/**
	 * Visible light. PPeak wavelength is &lt;=400nm to 700nm
	 */
	VIS(2),
	/**
	 * Defined PPeak wavelength or range is specified in IRS field PRrPeakWavelength;
	 */
	DEFINED(3),
	/**
	 * ANIALS Red The spectrum as defined in ISO 19794 - 6 Biometric Data
	 * Interchange Formats - Iris Image Data ANIALS Red is the spectrum off an
	 * iris illuminated by a light-emitting diode with wavelength of 720nm.
	 */
	ANIALS_RED(4),
	/**
	 * ANIALS Undefined The spectrum as defined in ISO/IEC19794 - 6 Biometric
	 * Data Interchange Formats - Iris Image Data ANIALS Undefined is a spectrum
	 * off an iris illuminated by a light emitting diode, the wavelength of which
	 * is provided by the vendor.
	 */
	ANIALS_UNDEFINED(5),
	/**
	 * Defined by vendor
	 */
	OTHER(255);

	/**
	 * Keyed by each constant's code, which get() uses to map native values back.
	 */
	private static final Map<Integer, ANIrisAcquisitionLightingSpectrum> lookup = NTypes
			.getEnumMap(ANIrisAcquisitionLightingSpectrum.class);
	private int value;

	static {
		// Binds the native methods declared here to the biometrics library during class
		// initialization.
		Native.register(ANIrisAcquisitionLightingSpectrum.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(final HNObjectByReference pResult) {
				return ANIrisAcquisitionLightingSpectrumTypeOf(pResult);
			}
		}, ANIrisAcquisitionLightingSpectrum.class);
	}

	private static native int ANIrisAcquisitionLightingSpectrumTypeOf(HNObjectByReference ppType);

	/**
	 * Returns the native NType describing this enum; throws if the native call reports failure.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(ANIrisAcquisitionLightingSpectrumTypeOf(ref));
		HNObject handle = ref.getValue();
		NType type;
		try {
			type = NObject.fromHandle(handle, true, true, NType.class);
		} catch (Throwable th) {
			NObject.unref(handle);
			// Releases the handle when wrapping fails, then rethrows, so no native reference is
			// leaked.
			throw th;
		}
		NObject.unref(null);
		return type;
	}

	private ANIrisAcquisitionLightingSpectrum(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	public static ANIrisAcquisitionLightingSpectrum get(int value) {
		return NTypes.getEnum(value, lookup);
	}

}
