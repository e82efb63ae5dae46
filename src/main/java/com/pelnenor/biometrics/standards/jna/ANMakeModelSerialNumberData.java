/*
 * Copies ANMakeModelSerialNumber, three strings for make, model and serial number, to and from a
 * 24-byte native structure of string handles at 0, 8 and 16. Writing wraps each string and calls
 * the native CreateN to fill the structure in one step. doDisposeContent passes the structure to
 * the native Dispose so the strings it holds are released.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.ANMakeModelSerialNumber;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Native form of {@link ANMakeModelSerialNumber}: make at 0, model at 8, serialNumber at 16.
 */
public final class ANMakeModelSerialNumberData extends NStructure<ANMakeModelSerialNumber> {

	static {
		Native.register(ANMakeModelSerialNumberData.class, NBiometrics.NATIVE_LIBRARY);
	}

	private static native int ANMakeModelSerialNumberCreateN(HNString make, HNString model, HNString serialNumber, ANMakeModelSerialNumberData pData);
	private static native int ANMakeModelSerialNumberDispose(Pointer pData);

	public static void dispose(Pointer ptr) {
		NResult.check(ANMakeModelSerialNumberDispose(ptr));
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	public ANMakeModelSerialNumberData() {
		super(24);
	}

	@Override
	protected ANMakeModelSerialNumber doGetObject() {
		ANMakeModelSerialNumber value = new ANMakeModelSerialNumber();
		value.make = NTypes.toString(new HNString(getPointer(0)));
		value.model = NTypes.toString(new HNString(getPointer(8)));
		value.serialNumber = NTypes.toString(new HNString(getPointer(16)));
		return value;
	}

	@Override
	protected void doSetObject(ANMakeModelSerialNumber value) {
		// Each wrapper gets its own try, so a throw from creating model or serialNumber, or from
		// CreateN, still disposes every wrapper already made, newest first.
		NStringWrapper make = new NStringWrapper(value.make);
		try {
			NStringWrapper model = new NStringWrapper(value.model);
			try {
				NStringWrapper serialNumber = new NStringWrapper(value.serialNumber);
				try {
					// The handles are lent only for this call; all three wrappers are released
					// right after.
					NResult.check(ANMakeModelSerialNumberCreateN(make.getHandle(), model.getHandle(), serialNumber.getHandle(), this));
				} finally {
					serialNumber.dispose();
				}
			} finally {
				model.dispose();
			}
		} finally {
			make.dispose();
		}
	}
}
