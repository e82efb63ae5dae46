/*
 * Maps an NClusterAddress (host, port, admin port) onto a native struct laid out as a string
 * handle followed by two ints. Setting an object calls the native create function, which fills
 * this struct from the host, port and admin port. Getting an object reads the three fields back by
 * offset. Disposing the content passes the struct's own memory to the native dispose function.
 */
package com.pelnenor.biometrics.client.jna;

import com.pelnenor.biometrics.client.NBiometricClient;
import com.pelnenor.biometrics.client.NClusterAddress;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public final class NClusterAddressData extends NStructure<NClusterAddress> {

	// ===========================================================
	// Native methods
	// ===========================================================

	static {
		Native.register(NClusterAddressData.class, NBiometricClient.NATIVE_LIBRARY);
	}

	private static native int NClusterAddressCreateN(HNString host, int port, int adminport, NClusterAddressData address);

	private static native int NClusterAddressDispose(Pointer ptr);

	// ===========================================================
	// Constructors
	// ===========================================================

	public NClusterAddressData() {
		// Size is one pointer for the host string handle plus 4 bytes each for port and admin
		// port, for example 8 + 4 + 4 = 16 bytes where pointers are 8 bytes.
		super(Pointer.SIZE + 4 + 4);
	}

	// ===========================================================
	// Public static methods
	// ===========================================================

	public static void dispose(Pointer ptr) {
		NResult.check(NClusterAddressDispose(ptr));
	}

	// ===========================================================
	// Protected methods
	// ===========================================================

	@Override
	protected void doDisposeContent() {
		// The struct itself is passed as the Pointer to release.
		dispose(this);
	}

	@Override
	protected NClusterAddress doGetObject() {
		// Offsets must match the size in the constructor: host handle at 0, port at Pointer.SIZE,
		// admin port at Pointer.SIZE + 4.
		return new NClusterAddress(NTypes.toString(new HNString(getPointer(0L))), getInt(Pointer.SIZE), getInt(Pointer.SIZE + 4));
	}

	@Override
	protected void doSetObject(NClusterAddress obj) {
		NStringWrapper hostWrapper = new NStringWrapper(obj.host);
		try {
			// The native call writes into this struct; the host wrapper is disposed in finally
			// whether or not the result check throws.
			NResult.check(NClusterAddressCreateN(hostWrapper.getHandle(), obj.port, obj.adminPort, this));
		} finally {
			hostWrapper.dispose();
		}
	}
}
