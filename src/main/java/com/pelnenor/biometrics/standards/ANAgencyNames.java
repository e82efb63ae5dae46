/*
 * Holds the destination and originating agency names as public strings. The static block binds the
 * native type lookup and registers the class with ANAgencyNamesData as its native structure form.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANAgencyNamesData;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Names of the destination and originating agencies of an ANSI/NIST transaction.
 */
public final class ANAgencyNames {

	/**
	 * Public and unchecked; null is stored as given.
	 */
	public String destinationAgency;
	public String originatingAgency;

	static {
		Native.register(ANAgencyNames.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANAgencyNamesTypeOf(hType);
			}
		}, ANAgencyNames.class, ANAgencyNamesData.class);
	}

	/**
	 * Takes the destination agency first and the originating agency second, the same order as the
	 * fields.
	 */
	public ANAgencyNames(String destinationAgency, String originatingAgency) {
		this.destinationAgency = destinationAgency;
		this.originatingAgency = originatingAgency;
	}

	private static native int ANAgencyNamesTypeOf(HNObjectByReference hType);
}
