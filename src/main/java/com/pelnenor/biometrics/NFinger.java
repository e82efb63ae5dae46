/*
 * Wraps a native fingerprint object and exposes its wrong-hand warning flag. The static block
 * binds the native methods to the biometrics library and registers a type-of callback and a handle
 * factory with NTypeMap, and class loading runs it before any constructor or static method. Every
 * native call returns a result code that NResult.check inspects before any output is read.
 */
package com.pelnenor.biometrics;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Represents fingerprint object.
 */
public final class NFinger extends NFrictionRidge {

	public NFinger() {
		// Creates a new native finger first and passes true as ref, unlike the registered factory,
		// which passes false.
		this(create(), true);
	}

	private NFinger(HNObject handle, boolean ref) {
		super(handle, ref);
	}

	private static native int NFingerCreate(HNObjectByReference pFinger);

	private static native int NFingerGetWrongHandWarning(HNObject handle, BooleanByReference pWrongHand);

	private static native int NFingerSetWrongHandWarning(HNObject handle, boolean wrongHand);

	private static native int NFingerTypeOf(HNObjectByReference ppType);

	private static HNObject create() {
		final HNObjectByReference pFinger = new HNObjectByReference();
		final int result = NFingerCreate(pFinger);
		NResult.check(result);
		return pFinger.getValue();
	}

	static {
		Native.register(NFinger.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pType) {
				return NFingerTypeOf(pType);
			}
		}, NFinger.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// Used by the type map to wrap a handle that already exists, so it does not create
				// a native object.
				return new NFinger(handle, false);
			}
		});
	}

	// ===============================================================
	// Public API
	// ===============================================================

	/**
	 * Gets native type of NFinger.
	 * @return Native type of NFinger.
	 */
	public static NType nativeTypeOf() {
		final HNObjectByReference pType = new HNObjectByReference();
		final int result = NFingerTypeOf(pType);
		NResult.check(result);
		HNObject hType = pType.getValue();
		try {
			NType type = fromHandle(hType, true, true, NType.class);
			// ownership passed to the wrapper, nothing to release
			hType = null;
			return type;
		} finally {
			// Releases the type handle only if fromHandle throws, because hType is set to null
			// once the wrapper owns it.
			unref(hType);
		}
	}

	public boolean getWrongHandWarning() {
		// The native getter writes the flag into this reference, which is read only after
		// NResult.check passes.
		BooleanByReference pValue = new BooleanByReference();
		final int result = NFingerGetWrongHandWarning(getHandle(), pValue);
		NResult.check(result);
		return pValue.getValue();
	}

	public void setWrongHandWarning(boolean value) {
		final int result = NFingerSetWrongHandWarning(getHandle(), value);
		NResult.check(result);
	}

}
