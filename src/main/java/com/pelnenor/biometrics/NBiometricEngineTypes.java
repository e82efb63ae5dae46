/*
 * Holds no instances; when the class initializes, it binds the engine-types native method and
 * registers its native type with NTypeMap together with NMatchingSpeed, NMFusionType and
 * NTemplateSize. nativeTypeOf returns the wrapped descriptor and releases the handle itself only
 * if wrapping fails.
 */
package com.pelnenor.biometrics;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public class NBiometricEngineTypes {

	static {
		Native.register(NBiometricEngineTypes.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference reference) {
				return NBiometricEngineTypesTypeOf(reference);
			}
		}, NBiometricEngineTypes.class, NMatchingSpeed.class, NMFusionType.class, NTemplateSize.class);
	}

	/**
	 * Private, so the class is reached only through its static members.
	 */
	private NBiometricEngineTypes() {
	}

	private static native int NBiometricEngineTypesTypeOf(HNObjectByReference type);

	public static NType nativeTypeOf() {
		HNObjectByReference typeHandle = new HNObjectByReference();
		NResult.check(NBiometricEngineTypesTypeOf(typeHandle));
		HNObject hType = typeHandle.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// Ownership passed to the wrapper; release the handle only on failure
			hType = null;
			return type;
		} finally {
			NObject.unref(hType);
		}
	}
}
