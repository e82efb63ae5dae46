/*
 * Wraps a native database-backed biometric connection and adds only type registration and a
 * nativeTypeOf lookup to its NBiometricConnection base. Instances come from the type-map factory,
 * or from subclasses and same-package code through the protected constructor.
 */
package com.pelnenor.biometrics.client;

import com.pelnenor.biometrics.NBiometricConnection;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * The class is not final and has no public constructor, so it cannot be created directly from
 * unrelated outside code. NTypeMap's factory wraps existing native handles as this type.
 */
public class NDatabaseBiometricConnection extends NBiometricConnection {

	static {
		Native.register(NDatabaseBiometricConnection.class, NBiometricClient.NATIVE_LIBRARY);
		// NSQLiteBiometricConnection is listed alongside this type's registration. Handles from
		// the factory are wrapped with claimHandle false.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference value) {
				return NDatabaseBiometricConnectionTypeOf(value);
			}
		}, NDatabaseBiometricConnection.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NDatabaseBiometricConnection(handle, false);
			}
		}, NSQLiteBiometricConnection.class);
	}

	private static native int NDatabaseBiometricConnectionTypeOf(HNObjectByReference value);

	/**
	 * Protected so that subclasses in any package can pass their own handle and ownership flag.
	 */
	protected NDatabaseBiometricConnection(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	public static NType nativeTypeOf() {
		HNObjectByReference value = new HNObjectByReference();
		int result = NDatabaseBiometricConnectionTypeOf(value);
		NResult.check(result);
		HNObject hValue = value.getValue();
		try {
			// The same wrap-then-clear pattern applies: the type reference is left for unref only
			// when fromHandle throws.
			NType type = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return type;
		} finally {
			unref(hValue);
		}
	}

}
