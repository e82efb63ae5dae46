/*
 * Wraps a native SQLite biometric database connection, created either with no file or with a file
 * name. The file name is read and written through dedicated native calls, not through generic
 * property access. Java strings sent to native code travel in an NStringWrapper that is made for
 * one call and disposed in a finally block. Strings that come back from native code are copied
 * into a Java String and then freed.
 */
package com.pelnenor.biometrics.client;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

public final class NSQLiteBiometricConnection extends NDatabaseBiometricConnection {

	// ===========================================================
	// Native methods
	// ===========================================================

	static {
		Native.register(NSQLiteBiometricConnection.class, NBiometricClient.NATIVE_LIBRARY);

		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typePtr) {
				return NSQLiteBiometricConnectionTypeOf(typePtr);
			}
		}, NSQLiteBiometricConnection.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NSQLiteBiometricConnection(handle, false);
			}
		});
	}

	private static native int NSQLiteBiometricConnectionCreate(HNObjectByReference objPtr);

	private static native int NSQLiteBiometricConnectionCreateWithFileNameN(HNString fileName, HNObjectByReference objPtr);

	private static native int NSQLiteBiometricConnectionGetFileName(HNObject handle, HNStringByReference fileName);

	private static native int NSQLiteBiometricConnectionSetFileNameN(HNObject handle, HNString fileName);

	private static native int NSQLiteBiometricConnectionTypeOf(HNObjectByReference typePtr);

	// ===========================================================
	// Constructors
	// ===========================================================

	public NSQLiteBiometricConnection() {
		// Both public constructors own the handle they create.
		this(create(), true);
	}

	private NSQLiteBiometricConnection(HNObject handle, boolean handleOwner) {
		super(handle, handleOwner);
	}

	public NSQLiteBiometricConnection(String fileName) {
		this(create(fileName), true);
	}

	// ===========================================================
	// Private static methods
	// ===========================================================

	private static HNObject create() {
		HNObjectByReference ptr = new HNObjectByReference();
		NResult.check(NSQLiteBiometricConnectionCreate(ptr));
		return ptr.getValue();
	}

	private static HNObject create(String fileName) {
		// The wrapper is disposed in the finally block whether the native create succeeds or
		// throws; the object handle returned is a separate value read from ptr.
		NStringWrapper fileNameWrapper = new NStringWrapper(fileName);
		try {
			HNObjectByReference ptr = new HNObjectByReference();
			NResult.check(NSQLiteBiometricConnectionCreateWithFileNameN(fileNameWrapper.getHandle(), ptr));
			return ptr.getValue();
		} finally {
			fileNameWrapper.dispose();
		}
	}

	// ===========================================================
	// Public static methods
	// ===========================================================

	public static NType nativeTypeOf() {
		HNObjectByReference ptr = new HNObjectByReference();
		NResult.check(NSQLiteBiometricConnectionTypeOf(ptr));
		HNObject hValue = ptr.getValue();
		try {
			// Ownership of the type handle passes to the NType once fromHandle returns, so hValue
			// is nulled before the finally block runs.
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

	public String getFileName() {
		HNStringByReference stringPtr = new HNStringByReference();
		// The native call hands back a string handle that this method must release.
		NResult.check(NSQLiteBiometricConnectionGetFileName(getHandle(), stringPtr));
		try {
			// The conversion runs inside try so that the free in the finally block still happens
			// if the conversion throws.
			return NTypes.toString(stringPtr.getValue());
		} finally {
			NTypes.free(stringPtr.getValue());
		}
	}

	public void setFileName(String fileName) {
		// The wrapper lives only for the native call and is disposed afterwards, whatever the
		// result code.
		NStringWrapper fileNameWrapper = new NStringWrapper(fileName);
		try {
			NResult.check(NSQLiteBiometricConnectionSetFileNameN(getHandle(), fileNameWrapper.getHandle()));
		} finally {
			fileNameWrapper.dispose();
		}
	}
}
