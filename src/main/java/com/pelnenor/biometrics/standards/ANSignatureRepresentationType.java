/*
 * Assigns native codes 0 to 2 to the scanned, vector and other signature representations and
 * registers the enum with the native type map through a callback to its native type-of function.
 * get looks a code up in the map built from the constants, and getValue returns the code stored in
 * each constant.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Map;

/**
 * Representation of a signature.
 */
public enum ANSignatureRepresentationType implements NEnum {

	SCANNED(0),
	VECTOR(1),
	OTHER(2);

	static {
		Native.register(ANSignatureRepresentationType.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANSignatureRepresentationTypeTypeOf(hType);
			}
		}, ANSignatureRepresentationType.class);
	}

	private static native int ANSignatureRepresentationTypeTypeOf(HNObjectByReference hType);

	private static final Map<Integer, ANSignatureRepresentationType> lookup = NTypes.getEnumMap(ANSignatureRepresentationType.class);

	public static ANSignatureRepresentationType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * The native code, which here matches the ordinal, but it is this value that native calls must
	 * use.
	 */
	private final int value;

	private ANSignatureRepresentationType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
