package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANDentalVisualDataData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Dental visual data.
 */
public final class ANDentalVisualData {

	/**
	 * The dental image view code that best matches the information described in the image.
	 */
	public ANDentalImageCode imageViewCode;
	/**
	 * Additional description of the image.
	 */
	public String additionalDescription;
	/**
	 * Text data that may be used to conduct a dental comparison.
	 */
	public String comparisonDescription;

	static {
		// Binds the native method during class initialization, before the registered callback can
		// run.
		Native.register(ANDentalVisualData.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return ANDentalVisualDataTypeOf(phType);
			}
		}, ANDentalVisualData.class, ANDentalVisualDataData.class);
	}

	public ANDentalVisualData() {
		// Defaults to the lowest code (1), since this enum has no zero or unspecified constant.
		// Both descriptions start null.
		this(ANDentalImageCode.EXTRA_ORAL_FRONTAL_NATURAL_STATE, null, null);
	}

	/**
	 * Arguments are stored as given, nulls included. The fields are public and can be changed
	 * later.
	 */
	public ANDentalVisualData(ANDentalImageCode imageViewCode, String additionalDescription, String comparisonDescription) {
		this.imageViewCode = imageViewCode;
		this.additionalDescription = additionalDescription;
		this.comparisonDescription = comparisonDescription;
	}

	private static native int ANDentalVisualDataTypeOf(HNObjectByReference phType);

	/**
	 * Gets the native type of this type.
	 * @return the native type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		int result = ANDentalVisualDataTypeOf(phType);
		NResult.check(result);
		HNObject hType = phType.getValue();
		try {
			// If this throws, hType is not cleared and the finally block releases it.
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// Ownership of the handle has passed to the returned object
			hType = null;
			return type;
		} finally {
			NObject.unref(hType);
		}
	}
}
