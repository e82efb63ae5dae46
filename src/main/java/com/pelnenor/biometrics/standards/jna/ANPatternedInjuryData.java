/*
 * Fills and reads the native patterned-injury record, whose code and descriptive text are native
 * string handles in two 8-byte slots. doSetObject hands temporary string wrappers to the native
 * create function, which fills this structure. doGetObject copies both handles back into Java
 * strings without freeing them. doDisposeContent releases the content through the matching native
 * dispose routine.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.ANPatternedInjury;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Native form of {@link ANPatternedInjury}: code at 0, descriptiveText at 8.
 */
public final class ANPatternedInjuryData extends NStructure<ANPatternedInjury> {

	static {
		// Binds the two private static native methods to the biometrics library once, when the
		// class is initialised.
		Native.register(ANPatternedInjuryData.class, NBiometrics.NATIVE_LIBRARY);
	}

	private static native int ANPatternedInjuryCreateN(HNString code, HNString descriptiveText, ANPatternedInjuryData pData);
	private static native int ANPatternedInjuryDispose(Pointer pData);

	public static void dispose(Pointer ptr) {
		NResult.check(ANPatternedInjuryDispose(ptr));
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	public ANPatternedInjuryData() {
		super(16);
	}

	@Override
	protected ANPatternedInjury doGetObject() {
		ANPatternedInjury value = new ANPatternedInjury();
		value.code = NTypes.toString(new HNString(getPointer(0)));
		value.descriptiveText = NTypes.toString(new HNString(getPointer(8)));
		return value;
	}

	@Override
	protected void doSetObject(ANPatternedInjury value) {
		// descriptiveText's wrapper is created inside code's try, so code is still disposed if
		// that second wrapper, the native call or the check fails.
		NStringWrapper code = new NStringWrapper(value.code);
		try {
			NStringWrapper descriptiveText = new NStringWrapper(value.descriptiveText);
			try {
				NResult.check(ANPatternedInjuryCreateN(code.getHandle(), descriptiveText.getHandle(), this));
			} finally {
				descriptiveText.dispose();
			}
		} finally {
			code.dispose();
		}
	}
}
