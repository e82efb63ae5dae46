/*
 * Wraps a native remote biometric connection whose one exposed setting is the set of biometric
 * operations it handles. The native side stores that set as an int, which is converted to and from
 * an EnumSet of NBiometricOperation. The static initializer binds the natives and registers the
 * type with NTypeMap. There is no native create call, so instances come only from existing
 * handles, through the registered factory or through subclasses that use the protected
 * constructor.
 */
package com.pelnenor.biometrics.client;

import com.pelnenor.biometrics.NBiometricConnection;
import com.pelnenor.biometrics.NBiometricOperation;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.util.EnumSet;

public class NRemoteBiometricConnection extends NBiometricConnection {

	// ===========================================================
	// Native methods
	// ===========================================================

	static {
		Native.register(NRemoteBiometricConnection.class, NBiometricClient.NATIVE_LIBRARY);

		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typePtr) {
				return NRemoteBiometricConnectionTypeOf(typePtr);
			}
		}, NRemoteBiometricConnection.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// Wrappers made by the factory do not own their handle.
				return new NRemoteBiometricConnection(handle, false);
			}
		}, NClusterBiometricConnection.class);
	}

	private static native int NRemoteBiometricConnectionGetOperations(HNObject handle, IntByReference value);

	private static native int NRemoteBiometricConnectionSetOperations(HNObject handle, int value);

	private static native int NRemoteBiometricConnectionTypeOf(HNObjectByReference typePtr);

	// ===========================================================
	// Constructors
	// ===========================================================

	protected NRemoteBiometricConnection(HNObject handle, boolean handleOwner) {
		// Subclasses supply both the handle and whether they own it.
		super(handle, handleOwner);
	}

	// ===========================================================
	// Public static methods
	// ===========================================================

	public static NType nativeTypeOf() {
		HNObjectByReference ptr = new HNObjectByReference();
		NResult.check(NRemoteBiometricConnectionTypeOf(ptr));
		HNObject hValue = ptr.getValue();
		try {
			// Nulling hValue after a successful wrap keeps the finally block from releasing the
			// reference the NType now holds.
			NType value = fromHandle(hValue, true, true, NType.class);
			// Ownership passed to the returned object
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	// ===========================================================
	// Public properties
	// ===========================================================

	public final EnumSet<NBiometricOperation> getOperations() {
		IntByReference ptr = new IntByReference();
		// The native call writes the int form of the operation set into ptr, and
		// NBiometricOperation.getSet then turns that int into an EnumSet.
		NResult.check(NRemoteBiometricConnectionGetOperations(getHandle(), ptr));
		return NBiometricOperation.getSet(ptr.getValue());
	}

	public final void setOperations(EnumSet<NBiometricOperation> value) {
		// A null set is rejected before it reaches NTypes.getValue, but an empty set is let
		// through and sent as whatever int NTypes.getValue gives for it.
		if (value == null) {
			throw new NullPointerException();
		}
		NResult.check(NRemoteBiometricConnectionSetOperations(getHandle(), NTypes.getValue(value)));
	}
}
