/*
 * Fills and reads the native ruler record: a units enum code and three native string handles for
 * make, model and form number. doSetObject wraps the three strings and lets the native create
 * function fill this structure. doGetObject converts the stored handles back into Java strings.
 * doDisposeContent releases the content through the matching native dispose routine.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.ANMeasurementUnits;
import com.pelnenor.biometrics.standards.ANRuler;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Native form of {@link ANRuler}: units at 0, make at 8, model at 16, fpFormNumber at 24.
 */
public final class ANRulerData extends NStructure<ANRuler> {

	static {
		Native.register(ANRulerData.class, NBiometrics.NATIVE_LIBRARY);
	}

	private static native int ANRulerCreateN(int units, HNString make, HNString model, HNString fpFormNumber, ANRulerData pData);
	private static native int ANRulerDispose(Pointer pData);

	public static void dispose(Pointer ptr) {
		NResult.check(ANRulerDispose(ptr));
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	public ANRulerData() {
		// 32 bytes hold the units int padded to 8, then three 8-byte handles at 8, 16 and 24.
		super(32);
	}

	@Override
	protected ANRuler doGetObject() {
		ANRuler value = new ANRuler();
		value.units = ANMeasurementUnits.get(getInt(0));
		value.make = NTypes.toString(new HNString(getPointer(8)));
		value.model = NTypes.toString(new HNString(getPointer(16)));
		value.fpFormNumber = NTypes.toString(new HNString(getPointer(24)));
		return value;
	}

	@Override
	protected void doSetObject(ANRuler value) {
		// Each wrapper is created inside the try of the one before, so whichever step fails, every
		// wrapper already made is disposed, in reverse order of creation.
		NStringWrapper make = new NStringWrapper(value.make);
		try {
			NStringWrapper model = new NStringWrapper(value.model);
			try {
				NStringWrapper fpFormNumber = new NStringWrapper(value.fpFormNumber);
				try {
					NResult.check(ANRulerCreateN(value.units.getValue(), make.getHandle(), model.getHandle(), fpFormNumber.getHandle(), this));
				} finally {
					fpFormNumber.dispose();
				}
			} finally {
				model.dispose();
			}
		} finally {
			make.dispose();
		}
	}
}
