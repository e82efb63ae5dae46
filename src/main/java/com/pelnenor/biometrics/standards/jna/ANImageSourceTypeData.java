/*
 * Copies ANImageSourceType to and from a 16-byte native structure: a BDIFImageSourceType code at 0
 * and a vendor string handle at 8. Reading decodes the code with BDIFImageSourceType.get and the
 * handle with NTypes.toString. Writing wraps the vendor string and has the native CreateN fill the
 * structure; doDisposeContent later releases that string through the native Dispose.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.ANImageSourceType;
import com.pelnenor.biometrics.standards.BDIFImageSourceType;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Native form of {@link ANImageSourceType}: value at 0, vendorValue at 8.
 */
public final class ANImageSourceTypeData extends NStructure<ANImageSourceType> {

	static {
		Native.register(ANImageSourceTypeData.class, NBiometrics.NATIVE_LIBRARY);
	}

	private static native int ANImageSourceTypeCreateN(int value, HNString vendorValue, ANImageSourceTypeData pData);
	private static native int ANImageSourceTypeDispose(Pointer pData);

	public static void dispose(Pointer ptr) {
		NResult.check(ANImageSourceTypeDispose(ptr));
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	public ANImageSourceTypeData() {
		super(16);
	}

	@Override
	protected ANImageSourceType doGetObject() {
		ANImageSourceType value = new ANImageSourceType();
		value.value = BDIFImageSourceType.get(getInt(0));
		value.vendorValue = NTypes.toString(new HNString(getPointer(8)));
		return value;
	}

	@Override
	protected void doSetObject(ANImageSourceType value) {
		NStringWrapper vendorValue = new NStringWrapper(value.vendorValue);
		try {
			// value.value must be non-null; the wrapper is disposed whether CreateN succeeds or
			// not.
			NResult.check(ANImageSourceTypeCreateN(value.value.getValue(), vendorValue.getHandle(), this));
		} finally {
			vendorValue.dispose();
		}
	}
}
