/*
 * Copies ANDentalVisualData to and from a 24-byte native structure: an image view code at 0 and
 * two string handles at 8 and 16. Reading decodes them directly. Writing goes through the native
 * CreateN with temporary string wrappers, and doDisposeContent releases the native strings through
 * Dispose.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.ANDentalImageCode;
import com.pelnenor.biometrics.standards.ANDentalVisualData;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Native form of {@link ANDentalVisualData}: imageViewCode at 0, additionalDescription at 8, comparisonDescription at 16.
 */
public final class ANDentalVisualDataData extends NStructure<ANDentalVisualData> {

	static {
		Native.register(ANDentalVisualDataData.class, NBiometrics.NATIVE_LIBRARY);
	}

	private static native int ANDentalVisualDataCreateN(int imageViewCode, HNString additionalDescription, HNString comparisonDescription, ANDentalVisualDataData pData);
	private static native int ANDentalVisualDataDispose(Pointer pData);

	public static void dispose(Pointer ptr) {
		NResult.check(ANDentalVisualDataDispose(ptr));
	}

	@Override
	protected void doDisposeContent() {
		// The structure itself is the Pointer passed to the native Dispose.
		dispose(this);
	}

	public ANDentalVisualDataData() {
		// 24 bytes: offset 4 is left unused so the first string handle lands on an 8-byte
		// boundary.
		super(24);
	}

	@Override
	protected ANDentalVisualData doGetObject() {
		ANDentalVisualData value = new ANDentalVisualData();
		value.imageViewCode = ANDentalImageCode.get(getInt(0));
		value.additionalDescription = NTypes.toString(new HNString(getPointer(8)));
		value.comparisonDescription = NTypes.toString(new HNString(getPointer(16)));
		return value;
	}

	@Override
	protected void doSetObject(ANDentalVisualData value) {
		// Nested tries dispose comparisonDescription and then additionalDescription, even when the
		// second wrapper or CreateN throws.
		NStringWrapper additionalDescription = new NStringWrapper(value.additionalDescription);
		try {
			NStringWrapper comparisonDescription = new NStringWrapper(value.comparisonDescription);
			try {
				// imageViewCode must be non-null, since its getValue is called here.
				NResult.check(ANDentalVisualDataCreateN(value.imageViewCode.getValue(), additionalDescription.getHandle(), comparisonDescription.getHandle(), this));
			} finally {
				comparisonDescription.dispose();
			}
		} finally {
			additionalDescription.dispose();
		}
	}
}
