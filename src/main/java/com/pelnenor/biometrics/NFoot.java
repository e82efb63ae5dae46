/*
 * Wraps a native foot print object, either newly created or adopted from an existing handle by the
 * factory registered in the static block. That block binds the native methods to the biometrics
 * library and adds the type-of callback and factory to NTypeMap. The class is package-private, so
 * only this package can construct it directly.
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

/**
 * Represents foot print object.
 */
final class NFoot extends NFrictionRidge {

	public NFoot() {
		// Creates the native foot first and passes true as ref, while the registered factory
		// passes false.
		this(create(), true);
	}

	private NFoot(HNObject handle, boolean ref) {
		super(handle, ref);
	}

	private static native int NFootCreate(HNObjectByReference pFoot);

	private static native int NFootTypeOf(HNObjectByReference ppType);

	private static HNObject create() {
		final HNObjectByReference pFoot = new HNObjectByReference();
		final int result = NFootCreate(pFoot);
		NResult.check(result);
		return pFoot.getValue();
	}

	static {
		Native.register(NFoot.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pType) {
				return NFootTypeOf(pType);
			}
		}, NFoot.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// Wraps an existing handle for the type map without creating a native object.
				return new NFoot(handle, false);
			}
		});
	}

	// ===============================================================
	// Public API
	// ===============================================================

	/**
	 * Gets native type of NFoot.
	 * @return Native type of NFoot.
	 */
	public static NType nativeTypeOf() {
		final HNObjectByReference pType = new HNObjectByReference();
		final int result = NFootTypeOf(pType);
		NResult.check(result);
		HNObject hType = pType.getValue();
		try {
			NType type = fromHandle(hType, true, true, NType.class);
			// ownership passed to the wrapper, nothing to release
			hType = null;
			return type;
		} finally {
			// Releases the type handle only when wrapping fails, because on success hType has been
			// set to null.
			unref(hType);
		}
	}

}
