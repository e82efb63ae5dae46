/*
 * Holds a BDIFFPatternClass value and an optional vendor string as a mutable structure, and
 * registers it with NTypeMap together with ANFPatternClassData so the native type can be found
 * through ANFPatternClassTypeOf. The static block binds that native function when the class loads,
 * and nativeTypeOf calls it and wraps the handle it fills in as an NType.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANFPatternClassData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class ANFPatternClass {

	static {
		// Registration must come first: the typeOf callback below and nativeTypeOf both call
		// ANFPatternClassTypeOf, which works only once it is bound to the library.
		Native.register(ANFPatternClass.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference nType) {
				return ANFPatternClassTypeOf(nType);
			}
		}, ANFPatternClass.class, ANFPatternClassData.class);
	}

	private static native int ANFPatternClassTypeOf(HNObjectByReference type);

	/**
	 * Returns Pelnenor native type of this structure.
	 *
	 * @return Native type of this structure.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANFPatternClassTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// Ownership of the handle has passed to the returned object
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	public BDIFFPatternClass value;
	public String vendorValue;

	public ANFPatternClass() {
		// Defaults to UNKNOWN with no vendor string, so vendorValue starts as null.
		this(BDIFFPatternClass.UNKNOWN, null);
	}

	public ANFPatternClass(BDIFFPatternClass value, String vendorValue) {
		this.value = value;
		this.vendorValue = vendorValue;
	}
}
