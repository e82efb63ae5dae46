/*
 * Wraps a native cluster connection and exposes its host, port, admin port, retry count and a
 * mutable list of cluster addresses. The constructor picks one of three static create helpers: one
 * takes no arguments, one copies an NClusterAddress into an NClusterAddressData structure, and one
 * wraps a host string in NStringWrapper and takes two ports. Every accessor then passes
 * getHandle() to a native function and checks the status with NResult.check before reading any
 * out-value. AddressCollection turns list operations on NClusterAddress values into native insert,
 * add, set, remove, clear and capacity calls on the same handle, and converts each element through
 * NClusterAddressData.
 */
package com.pelnenor.biometrics.client;

import com.pelnenor.biometrics.client.jna.NClusterAddressData;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NStructureCollection;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Final; the private (handle, claimHandle) constructor is reached through the three public
 * constructors and the type-map factory.
 */
public final class NClusterBiometricConnection extends NRemoteBiometricConnection {

	static {
		Native.register(NClusterBiometricConnection.class, NBiometricClient.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference value) {
				return NClusterBiometricConnectionTypeOf(value);
			}
		}, NClusterBiometricConnection.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NClusterBiometricConnection(handle, false);
			}
		}, NClusterAddress.class);
	}

	/**
	 * Mutable list view of the connection's addresses. It supports indexed insert, an add that
	 * reports the new index, indexed get and set, remove at an index, clear, size and capacity.
	 * Every other hook here throws UnsupportedOperationException, including change notification,
	 * plain append, range removal, the copy-into-array bulk read and the owner-to-collection
	 * transform.
	 */
	public static final class AddressCollection extends
			NStructureCollection<NClusterAddress, NClusterAddressData> {

		/**
		 * Package-private, so only code in this package builds the collection; here that is the
		 * addresses field of the connection.
		 */
		AddressCollection(NClusterBiometricConnection liveKnowledge) {
			super(NClusterAddress.class, NClusterAddressData.class, liveKnowledge);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, NClusterAddressData value) {
			return NClusterBiometricConnectionInsertAddress(handle, index, value);
		}

		@Override
		protected int addNative(HNObject handle, NClusterAddressData value) {
			// Plain append throws. Appending goes through addWithOutIndexNative instead, which
			// supportsAddWithOutIndex enables and which also returns the new element's index in
			// outIndex.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, NClusterAddressData value,
				IntByReference outIndex) {
			return NClusterBiometricConnectionAddAddress(handle, value, outIndex);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NClusterBiometricConnectionClearAddresses(handle);
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<NClusterAddress, NClusterAddressData> objects, int startIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference objects,
				IntByReference count) {
			return NClusterBiometricConnectionGetAddresses(handle, objects, count);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference capacity) {
			return NClusterBiometricConnectionGetAddressCapacity(handle, capacity);
		}

		@Override
		protected int getNative(HNObject handle, int index, NClusterAddressData value) {
			return NClusterBiometricConnectionGetAddress(handle, index, value);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return NClusterBiometricConnectionRemoveAddressAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int startIndex, int capacity) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference size) {
			return NClusterBiometricConnectionGetAddressCount(handle, size);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			// No transform from a connection back to its collection is supplied, so this throws,
			// unlike NVoice.ObjectCollection, which returns the owner's collection.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int capacity) {
			// Capacity is held by the native object. Setting it forwards straight to the
			// connection, with no Java-side check of the value against the current count.
			return NClusterBiometricConnectionSetAddressCapacity(handle, capacity);
		}

		@Override
		protected int setNative(HNObject handle, int index, NClusterAddressData value) {
			return NClusterBiometricConnectionSetAddress(handle, index, value);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}
	}

	private static native int NClusterBiometricConnectionAddAddress(HNObject handle,
			NClusterAddressData value, IntByReference outIndex);

	private static native int NClusterBiometricConnectionClearAddresses(HNObject handle);

	private static native int NClusterBiometricConnectionCreate(HNObjectByReference value);

	private static native int NClusterBiometricConnectionCreateWithAddress(
			NClusterAddressData address, HNObjectByReference value);

	private static native int NClusterBiometricConnectionCreateWithHostN(HNString host, int port,
			int adminPort, HNObjectByReference value);

	private static native int NClusterBiometricConnectionGetAddress(HNObject handle, int index,
			NClusterAddressData value);

	private static native int NClusterBiometricConnectionGetAddressCapacity(HNObject handle,
			IntByReference size);

	private static native int NClusterBiometricConnectionGetAddressCount(HNObject handle,
			IntByReference size);

	private static native int NClusterBiometricConnectionGetAddresses(HNObject handle,
			PointerByReference value, IntByReference count);

	private static native int NClusterBiometricConnectionGetAdminPort(HNObject handle,
			IntByReference value);

	private static native int NClusterBiometricConnectionGetHost(HNObject handle,
			HNStringByReference value);

	private static native int NClusterBiometricConnectionGetPort(HNObject handle,
			IntByReference value);

	private static native int NClusterBiometricConnectionGetRetryCount(HNObject handle,
			IntByReference value);

	private static native int NClusterBiometricConnectionInsertAddress(HNObject handle, int index,
			NClusterAddressData value);

	private static native int NClusterBiometricConnectionRemoveAddressAt(HNObject handle, int index);

	private static native int NClusterBiometricConnectionSetAddress(HNObject handle, int index,
			NClusterAddressData value);

	private static native int NClusterBiometricConnectionSetAddressCapacity(HNObject handle,
			int value);

	private static native int NClusterBiometricConnectionSetAdminPort(HNObject handle, int value);

	private static native int NClusterBiometricConnectionSetHostN(HNObject handle, HNString value);

	private static native int NClusterBiometricConnectionSetPort(HNObject handle, int value);

	private static native int NClusterBiometricConnectionSetRetryCount(HNObject handle, int value);

	private static native int NClusterBiometricConnectionTypeOf(HNObjectByReference value);

	private static HNObject create() {
		HNObjectByReference connection = new HNObjectByReference();
		int result = NClusterBiometricConnectionCreate(connection);
		NResult.check(result);
		return connection.getValue();
	}

	private static HNObject create(NClusterAddress address) {
		// A null address is rejected before any native structure is allocated, and the parameter
		// name is used as the message.
		if (address == null) {
			throw new NullPointerException("address");
		}
		NClusterAddressData adr = new NClusterAddressData();
		try {
			// setObject fills the structure from address, and
			// NClusterBiometricConnectionCreateWithAddress then reads it.
			adr.setObject(address);
			HNObjectByReference connection = new HNObjectByReference();
			int result = NClusterBiometricConnectionCreateWithAddress(adr, connection);
			NResult.check(result);
			return connection.getValue();
		} finally {
			// The temporary structure is disposed after the call whether creation succeeded or the
			// check threw, so it never outlives this method.
			adr.dispose();
		}
	}

	private static HNObject create(String host, int port, int adminPort) {
		// The host becomes a native string handle only for the length of the create call, and it
		// is disposed in finally on success and failure alike.
		NStringWrapper hostWrapper = new NStringWrapper(host);
		try {
			HNObjectByReference connection = new HNObjectByReference();
			int result = NClusterBiometricConnectionCreateWithHostN(hostWrapper.getHandle(), port,
					adminPort, connection);
			NResult.check(result);
			return connection.getValue();
		} finally {
			hostWrapper.dispose();
		}
	}

	// ===========================================================
	// Private fields
	// ===========================================================

	private final AddressCollection addresses = new AddressCollection(this);

	// ===========================================================
	// Public constructors
	// ===========================================================

	public NClusterBiometricConnection() {
		// Each public constructor wraps its new handle with claimHandle true, while the
		// type-map factory passes false.
		this(create(), true);
	}

	public NClusterBiometricConnection(NClusterAddress address) {
		// This connection does not keep the NClusterAddress object; only its values at
		// construction time are passed to the native create.
		this(create(address), true);
	}

	/**
	 * The addresses field initializer runs after this super call, so AddressCollection is built
	 * around a connection whose handle is already set.
	 */
	private NClusterBiometricConnection(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Nothing about the host or the ports is checked on the Java side before the native create
	 * runs.
	 */
	public NClusterBiometricConnection(String host, int port, int adminPort) {
		this(create(host, port, adminPort), true);
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	public static NType nativeTypeOf() {
		HNObjectByReference value = new HNObjectByReference();
		int result = NClusterBiometricConnectionTypeOf(value);
		NResult.check(result);
		HNObject hValue = value.getValue();
		try {
			// Uses the same clear-on-success ownership pattern as the address factory: unref sees
			// the type reference only if fromHandle throws.
			NType type = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return type;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Returns the single collection created with this connection. Its operations all forward to
	 * the native object, so edits made through it change the connection's address list directly.
	 */
	public AddressCollection getAddresses() {
		return addresses;
	}

	// ===========================================================
	// Getters and Setters
	// ===========================================================

	public int getAdminPort() {
		IntByReference value = new IntByReference();
		int result = NClusterBiometricConnectionGetAdminPort(getHandle(), value);
		NResult.check(result);
		return value.getValue();
	}

	public String getHost() {
		HNStringByReference hValue = new HNStringByReference();
		int result = NClusterBiometricConnectionGetHost(getHandle(), hValue);
		NResult.check(result);
		// The native string is converted to a Java String and then freed in finally, even if the
		// conversion throws. The free is reached only after NResult.check passes, because the
		// check sits before the try.
		try {
			return NTypes.toString(hValue.getValue());
		} finally {
			NTypes.free(hValue.getValue());
		}
	}

	public int getPort() {
		IntByReference value = new IntByReference();
		int result = NClusterBiometricConnectionGetPort(getHandle(), value);
		NResult.check(result);
		return value.getValue();
	}

	/**
	 * Like the ports, the retry count is read from the native object on each call and is not
	 * cached.
	 */
	public int getRetryCount() {
		IntByReference value = new IntByReference();
		int result = NClusterBiometricConnectionGetRetryCount(getHandle(), value);
		NResult.check(result);
		return value.getValue();
	}

	public void setAdminPort(int value) {
		int result = NClusterBiometricConnectionSetAdminPort(getHandle(), value);
		NResult.check(result);
	}

	public void setHost(String value) {
		// The Java string is wrapped for the native setter, and the wrapper is disposed in
		// finally, so the native string does not outlive the call even if NResult.check throws.
		NStringWrapper hValue = new NStringWrapper(value);
		try {
			int result = NClusterBiometricConnectionSetHostN(getHandle(), hValue.getHandle());
			NResult.check(result);
		} finally {
			hValue.dispose();
		}
	}

	public void setPort(int value) {
		int result = NClusterBiometricConnectionSetPort(getHandle(), value);
		NResult.check(result);
	}

	public void setRetryCount(int value) {
		int result = NClusterBiometricConnectionSetRetryCount(getHandle(), value);
		NResult.check(result);
	}
}
