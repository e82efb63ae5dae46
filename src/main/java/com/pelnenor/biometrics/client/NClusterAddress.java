/*
 * Plain mutable value holding a cluster host, a port and an admin port. The static block binds its
 * native type function and registers the class with NTypeMap as a structure marshalled through
 * NClusterAddressData.
 */
package com.pelnenor.biometrics.client;

import com.pelnenor.biometrics.client.jna.NClusterAddressData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class NClusterAddress {

	static {
		Native.register(NClusterAddress.class, NBiometricClient.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference value) {
				return NClusterAddressTypeOf(value);
			}
		}, NClusterAddress.class, NClusterAddressData.class);
	}

	// ===========================================================
	// Public constructors
	// ===========================================================

	public NClusterAddress() {
		// The default instance has a null host and both ports set to zero.
		this(null, 0, 0);
	}

	public NClusterAddress(String host, int port, int adminPort) {
		this.host = host;
		this.port = port;
		this.adminPort = adminPort;
	}

	private static native int NClusterAddressTypeOf(HNObjectByReference value);

	public static NType nativeTypeOf() {
		HNObjectByReference value = new HNObjectByReference();
		int result = NClusterAddressTypeOf(value);
		NResult.check(result);
		HNObject hValue = value.getValue();
		try {
			// Uses the same wrap-then-clear ownership pattern as the connection classes, but
			// through static NObject calls, since this class does not extend NObject.
			NType type = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return type;
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * These fields are public and unvalidated: any host string or port number is stored as given,
	 * with no range check.
	 */
	public String host;
	public int port;
	public int adminPort;

}
