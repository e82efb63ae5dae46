/*
 * Copies ANFPatternClass to and from a 16-byte native structure: a BDIFFPatternClass code at 0 and
 * a vendor string handle at 8. Reading decodes both directly. Writing wraps the vendor string and
 * calls the native CreateN to fill the structure, and doDisposeContent releases that string
 * through the native Dispose.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.ANFPatternClass;
import com.pelnenor.biometrics.standards.BDIFFPatternClass;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Native form of {@link ANFPatternClass}: value at 0, vendorValue at 8.
 */
public final class ANFPatternClassData extends NStructure<ANFPatternClass> {

	static {
		Native.register(ANFPatternClassData.class, NBiometrics.NATIVE_LIBRARY);
	}

	private static native int ANFPatternClassCreateN(int value, HNString vendorValue, ANFPatternClassData pData);
	private static native int ANFPatternClassDispose(Pointer pData);

	public static void dispose(Pointer ptr) {
		NResult.check(ANFPatternClassDispose(ptr));
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	public ANFPatternClassData() {
		// Offset 4 is left unused so the string handle starts on an 8-byte boundary at 8.
		super(16);
	}

	@Override
	protected ANFPatternClass doGetObject() {
		ANFPatternClass value = new ANFPatternClass();
		value.value = BDIFFPatternClass.get(getInt(0));
		value.vendorValue = NTypes.toString(new HNString(getPointer(8)));
		return value;
	}

	@Override
	protected void doSetObject(ANFPatternClass value) {
		NStringWrapper vendorValue = new NStringWrapper(value.vendorValue);
		try {
			// value.value must be non-null, as its getValue is called before CreateN.
			NResult.check(ANFPatternClassCreateN(value.value.getValue(), vendorValue.getHandle(), this));
		} finally {
			vendorValue.dispose();
		}
	}
}
