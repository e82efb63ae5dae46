/*
 * Wraps a native biometric client object through JNA, binding the private static native methods to
 * a library loaded in the static initializer. Most public methods pass this object's handle to one
 * native function and turn a failing result code into an exception via NResult.check. Object
 * getters receive a handle through an out reference and wrap it with NObject.fromHandle, releasing
 * the handle only when wrapping throws. Remote connections are reached through a nested collection
 * whose per-item hooks each map to one native function, while change listeners, range removal,
 * removal by item and the caller-array read throw UnsupportedOperationException. Capture runs
 * either synchronously, returning a status, or asynchronously, as an NAsyncOperation or by
 * registering a completion handler.
 */
package com.pelnenor.biometrics.client;

import com.pelnenor.biometrics.NBiographicDataSchema;
import com.pelnenor.biometrics.NBiometric;
import com.pelnenor.biometrics.NBiometricConnection;
import com.pelnenor.biometrics.NBiometricEngine;
import com.pelnenor.biometrics.NBiometricOperation;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NSubject;
import com.pelnenor.devices.NCamera;
import com.pelnenor.devices.NDeviceManager;
import com.pelnenor.devices.NDevices;
import com.pelnenor.devices.NFScanner;
import com.pelnenor.devices.NIrisScanner;
import com.pelnenor.devices.NMicrophone;
import com.pelnenor.event.ChangeListener;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NObjectCollection;
import com.pelnenor.util.concurrent.CompletionHandler;
import com.pelnenor.util.concurrent.NAsyncOperation;
import com.pelnenor.util.concurrent.NCompletionHandler;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.EnumSet;

/**
 * Biometric client that captures biometrics from assigned devices and performs biometric operations,
 * locally or through database and remote connections.
 *
 * @see NSubject
 * @see NBiometricEngine
 */
public final class NBiometricClient extends NBiometricEngine {

	/**
	 * Collection of {@linkplain #getRemoteConnections remote connections} of the client.
	 */
	public static final class RemoteConnectionCollection extends NObjectCollection<NRemoteBiometricConnection> {

		/**
		 * Package-private, so only the owning client builds it; the owner handed to super is what
		 * addToCluster later reads to get the client's handle.
		 */
		RemoteConnectionCollection(NBiometricClient owner) {
			super(NRemoteBiometricConnection.class, owner);
		}

		/**
		 * Change notification is not offered for this collection: the hook throws
		 * UnsupportedOperationException instead of calling native code.
		 */
		@Override
		protected int addCollectionChangedNative(HNObject collection, HNCallback listener) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Indexed add goes to the native insert, so the item lands at the given index rather than
		 * at the end.
		 */
		@Override
		protected int addNative(HNObject handle, int index, HNObject item) {
			return NBiometricClientInsertRemoteConnection(handle, index, item);
		}

		/**
		 * Has the native library create a cluster connection for the given address, port and
		 * connection count, and returns it wrapped. The connection count is passed on as the
		 * native poolSize argument.
		 */
		public NClusterBiometricConnection addToCluster(String address, int port, int connectionCount) {
			// The Java string becomes a native string handle here; it must stay valid until the
			// native call returns, which is why its dispose sits in the outer finally.
			NStringWrapper addressWrapper = new NStringWrapper(address);
			try {
				HNObjectByReference ref = new HNObjectByReference();
				NResult.check(NBiometricClientAddRemoteConnectionToClusterN(owner.getHandle(), addressWrapper.getHandle(), port, connectionCount, ref));
				// The out reference is read only after NResult.check has passed, so a failed
				// native call never leaves a handle to release.
				HNObject value = ref.getValue();
				try {
					NClusterBiometricConnection add = NObject.fromHandle(value, true, true, NClusterBiometricConnection.class);
					// the handle is released only if wrapping it failed
					value = null;
					return add;
				} finally {
					NObject.unref(value);
				}
			} finally {
				// Runs on success and on any exception from the native call or from wrapping, so
				// the native string is freed on every path.
				addressWrapper.dispose();
			}
		}

		/**
		 * Add without an index: the native call appends the item and reports an index back through
		 * ref.
		 */
		@Override
		protected int addWithOutIndexNative(HNObject handle, HNObject item, IntByReference ref) {
			return NBiometricClientAddRemoteConnection(handle, item, ref);
		}

		/**
		 * Removes every remote connection in one native call.
		 */
		@Override
		protected int clearNative(HNObject handle) {
			return NBiometricClientClearRemoteConnections(handle);
		}

		/**
		 * Filling a caller-supplied array throws; the out-array variant below is the one
		 * implemented, and supportsGetAllOut reports true for it.
		 */
		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NRemoteBiometricConnection> array, int size) {
			throw new UnsupportedOperationException();
		}

		/**
		 * The native side supplies the array pointer and the item count through the two out
		 * references.
		 */
		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference array, IntByReference size) {
			return NBiometricClientGetRemoteConnections(handle, array, size);
		}

		/**
		 * Reads the reserved capacity, which can exceed the current count.
		 */
		@Override
		protected int getCapacityNative(HNObject handle, IntByReference ref) {
			return NBiometricClientGetRemoteConnectionCapacity(handle, ref);
		}

		/**
		 * Returns the connection handle at index through ref; the result code is handed back
		 * unchecked for the base collection to handle.
		 */
		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference ref) {
			return NBiometricClientGetRemoteConnection(handle, index, ref);
		}

		/**
		 * No object-to-collection transform is provided; calling this throws.
		 */
		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Like the add hook above, removing a change listener is unsupported and throws.
		 */
		@Override
		protected int removeCollectionChangedNative(HNObject collection, HNCallback listener) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Removes the item at a position; range and by-item removal below both throw.
		 */
		@Override
		protected int removeNative(HNObject handle, int index) {
			return NBiometricClientRemoveRemoteConnectionAt(handle, index);
		}

		/**
		 * Range removal throws rather than calling native code.
		 */
		@Override
		protected int removeRangeNative(HNObject collection, int index, int count) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Removal by item throws; only removal by index is wired to native code.
		 */
		@Override
		protected int removeWithOutIndexNative(HNObject handle, HNObject item, IntByReference ref) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Sets the reserved capacity through the native setter.
		 */
		@Override
		protected int setCapacityNative(HNObject handle, int capacity) {
			return NBiometricClientSetRemoteConnectionCapacity(handle, capacity);
		}

		/**
		 * Replaces the connection at index with item.
		 */
		@Override
		protected int setNative(HNObject handle, int index, HNObject item) {
			return NBiometricClientSetRemoteConnection(handle, index, item);
		}

		/**
		 * The count comes back through ref.
		 */
		@Override
		protected int sizeNative(HNObject handle, IntByReference ref) {
			return NBiometricClientGetRemoteConnectionCount(handle, ref);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

	}

	/**
	 * Base name given to NativeLibrary.getInstance; JNA maps it to the platform file name, such as
	 * NBiometricClient.dll on Windows or libNBiometricClient.so on Linux.
	 */
	public static final String DLL_NAME = "NBiometricClient";
	/**
	 * Assigned once in the static initializer and used by Native.register to bind this class's
	 * native methods.
	 */
	public static final NativeLibrary NATIVE_LIBRARY;

	/**
	 * Built along with the client, so each client owns one collection, and getRemoteConnections
	 * returns this same instance every time.
	 */
	private final RemoteConnectionCollection remoteConnections = new RemoteConnectionCollection(this);

	static {
		try {
			// Reading the static field forces NDevices to finish its own static initialization
			// before this library is loaded.
			NDevices.NATIVE_LIBRARY.getClass(); // ensure library initialization order
			NATIVE_LIBRARY = NativeLibrary.getInstance(DLL_NAME, NTypes.API_OPTIONS);
			// Binds each private static native method below to the exported function of the same
			// name; it has to precede any call to them, including NBiometricClientTypeOf used by
			// the type map.
			Native.register(NBiometricClient.class, NATIVE_LIBRARY);
			// This maps the native type to this class. Handles of that type are wrapped by the
			// factory below, which passes claimHandle as false, unlike the public constructor.
			NTypeMap.add(
				new NCore.NativeTypeOf() {
					// Lets the type map ask the native library for this class's native type.
					@Override
					public int typeOf(HNObjectByReference ref) {
						return NBiometricClientTypeOf(ref);
					}
				},
				NBiometricClient.class,
				new NObject.FromHandle() {
					@Override
					public NObject fromHandle(HNObject handle) {
						return new NBiometricClient(handle, false);
					}
				},
				NBiometricConnection.class,
				NDeviceManager.class
			);
		} catch (Throwable th) {
			// A missing library or unresolved symbol surfaces as ExceptionInInitializerError, and
			// later uses of the class then fail with NoClassDefFoundError.
			throw new ExceptionInInitializerError(th);
		}
	}

	/**
	 * Creates a fresh native client; the handle is read only after NResult.check confirms the
	 * create call succeeded.
	 */
	private static HNObject create() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NBiometricClientCreate(ref));
		return ref.getValue();
	}

	/**
	 * Creates a new native object and claims its handle, unlike the factory registered in the type
	 * map.
	 */
	public NBiometricClient() {
		this(create(), true);
	}

	/**
	 * Shared by both creation paths; claimHandle is true for a new object and false when an
	 * existing handle is wrapped through the type map.
	 */
	private NBiometricClient(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Each declaration returns an int result code that most callers pass to NResult.check; outputs
	 * come back through the by-reference parameters.
	 */
	private static native int NBiometricClientAddCurrentBiometricCompleted(HNObject handle, HNCallback callback);

	private static native int NBiometricClientAddCurrentSubjectCompleted(HNObject handle, HNCallback callback);

	private static native int NBiometricClientAddRemoteConnection(HNObject handle, HNObject item, IntByReference ref);

	/**
	 * addToCluster fills poolSize from its connectionCount argument.
	 */
	private static native int NBiometricClientAddRemoteConnectionToClusterN(HNObject handle, HNString address, int port, int poolSize, HNObjectByReference ref);

	private static native int NBiometricClientCancel(HNObject handle);

	private static native int NBiometricClientCapture(HNObject handle, HNObject subject, IntByReference status);

	private static native int NBiometricClientCaptureAsync(HNObject handle, HNObject subject, HNObjectByReference status);

	private static native int NBiometricClientCaptureBiometric(HNObject handle, HNObject biometric, IntByReference status);

	private static native int NBiometricClientCaptureBiometricAsync(HNObject handle, HNObject biometric, HNObjectByReference ref);

	private static native int NBiometricClientClearRemoteConnections(HNObject handle);

	private static native int NBiometricClientCreate(HNObjectByReference ref);

	private static native int NBiometricClientForce(HNObject handle);

	private static native int NBiometricClientForceStart(HNObject handle);

	/**
	 * The biometric types come back as one int value that getBiometricTypes turns into an EnumSet.
	 */
	private static native int NBiometricClientGetBiometricTypes(HNObject handle, IntByReference value);

	private static native int NBiometricClientGetCurrentBiometric(HNObject handle, HNObjectByReference ref);

	private static native int NBiometricClientGetCurrentSubject(HNObject handle, HNObjectByReference ref);

	private static native int NBiometricClientGetDatabaseConnection(HNObject handle, HNObjectByReference ref);

	private static native int NBiometricClientGetDeviceManager(HNObject handle, HNObjectByReference ref);

	private static native int NBiometricClientGetFaceCaptureDevice(HNObject handle, HNObjectByReference ref);

	private static native int NBiometricClientGetFingerScanner(HNObject handle, HNObjectByReference ref);

	private static native int NBiometricClientGetIrisScanner(HNObject handle, HNObjectByReference ref);

	/**
	 * Local operations come back as an int value that getLocalOperations turns into an EnumSet.
	 */
	private static native int NBiometricClientGetLocalOperations(HNObject handle, IntByReference value);

	private static native int NBiometricClientGetPalmScanner(HNObject handle, HNObjectByReference ref);

	private static native int NBiometricClientGetRemoteConnection(HNObject handle, int index, HNObjectByReference ref);

	private static native int NBiometricClientGetRemoteConnectionCapacity(HNObject handle, IntByReference ref);

	private static native int NBiometricClientGetRemoteConnectionCount(HNObject handle, IntByReference ref);

	/**
	 * Returns both an array pointer and its length, used by the collection's getAllOutNative.
	 */
	private static native int NBiometricClientGetRemoteConnections(HNObject handle, PointerByReference set, IntByReference size);

	private static native int NBiometricClientGetUseDeviceManager(HNObject handle, BooleanByReference ref);

	private static native int NBiometricClientGetVoiceCaptureDevice(HNObject handle, HNObjectByReference ref);

	private static native int NBiometricClientInsertRemoteConnection(HNObject handle, int index, HNObject item);

	private static native int NBiometricClientModuleOf(HNObjectByReference module);

	private static native int NBiometricClientRemoveCurrentBiometricCompleted(HNObject handle, HNCallback callback);

	private static native int NBiometricClientRemoveCurrentSubjectCompleted(HNObject handle, HNCallback callback);

	private static native int NBiometricClientRemoveRemoteConnectionAt(HNObject handle, int index);

	private static native int NBiometricClientRepeat(HNObject handle);

	private static native int NBiometricClientSetBiometricTypes(HNObject handle, int biometricTypes);

	private static native int NBiometricClientSetDatabaseConnection(HNObject handle, HNObject connection);

	/**
	 * String arguments are passed as native string handles made by NStringWrapper, and the new
	 * connection comes back through ref.
	 */
	private static native int NBiometricClientSetDatabaseConnectionToOdbcN(HNObject handle, HNString dsn, HNString user, HNObjectByReference ref);

	private static native int NBiometricClientSetDatabaseConnectionToSQLiteN(HNObject handle, HNString fileName, HNObjectByReference ref);

	private static native int NBiometricClientSetFaceCaptureDevice(HNObject handle, HNObject camera);

	private static native int NBiometricClientSetFingerScanner(HNObject handle, HNObject scanner);

	private static native int NBiometricClientSetIrisScanner(HNObject handle, HNObject scanner);

	private static native int NBiometricClientSetLocalOperations(HNObject handle, int localOperations);

	private static native int NBiometricClientSetPalmScanner(HNObject handle, HNObject scanner);

	private static native int NBiometricClientSetRemoteConnection(HNObject handle, int index, HNObject item);

	private static native int NBiometricClientSetRemoteConnectionCapacity(HNObject handle, int capacity);

	private static native int NBiometricClientSetUseDeviceManager(HNObject handle, boolean value);

	private static native int NBiometricClientSetVoiceCaptureDevice(HNObject handle, HNObject microphone);

	private static native int NBiometricClientSkip(HNObject handle);

	private static native int NBiometricClientTypeOf(HNObjectByReference type);

	/**
	 * Fetches the native module this class belongs to; wrapping follows the same
	 * release-on-failure pattern used throughout, so the handle ends up owned by the returned
	 * NModule.
	 */
	public static NModule nativeModuleOf() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NBiometricClientModuleOf(ref));
		HNObject moduleHandle = ref.getValue();
		try {
			NModule module = NObject.fromHandle(moduleHandle, true, true, NModule.class);
			// the handle is released only if wrapping it failed
			moduleHandle = null;
			return module;
		} finally {
			NObject.unref(moduleHandle);
		}
	}

	/**
	 * Same native function the type map uses in the static initializer, here wrapped into an NType
	 * for callers.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NBiometricClientTypeOf(ref));
		HNObject typeHandle = ref.getValue();
		try {
			NType type = NObject.fromHandle(typeHandle, true, true, NType.class);
			// Clearing the local hands ownership to the returned NType, so the finally block
			// releases the handle only when fromHandle threw.
			typeHandle = null;
			return type;
		} finally {
			NObject.unref(typeHandle);
		}
	}

	/**
	 * Adds a listener for the current biometric completed event.
	 */
	public void addCurrentBiometricCompletedListener(ChangeListener listener) {
		// Builds a native callback from stateChangedCallback, this client and the listener,
		// registers it with the native event, and frees the Java-side callback object afterwards
		// whether registration succeeded or threw.
		HNCallback listenerCallback = NTypes.createCallback(stateChangedCallback, this, listener);
		try {
			NResult.check(NBiometricClientAddCurrentBiometricCompleted(getHandle(), listenerCallback));
		} finally {
			NTypes.free(listenerCallback);
		}
	}

	/**
	 * Adds a listener for the current subject completed event.
	 */
	public void addCurrentSubjectCompletedListener(ChangeListener listener) {
		// Same steps as the biometric-completed listener, for the subject-completed event.
		HNCallback listenerCallback = NTypes.createCallback(stateChangedCallback, this, listener);
		try {
			NResult.check(NBiometricClientAddCurrentSubjectCompleted(getHandle(), listenerCallback));
		} finally {
			NTypes.free(listenerCallback);
		}
	}

	/**
	 * Passes straight to native code; a failing result code becomes an exception.
	 */
	public void cancel() {
		NResult.check(NBiometricClientCancel(getHandle()));
	}

	/**
	 * Captures the given biometric from a device assigned in the client.
	 *
	 * @param biometric biometric to capture.
	 * @return Status of operation.
	 */
	public NBiometricStatus capture(NBiometric biometric) {
		// The null check runs before any native call, so the NullPointerException names the
		// argument instead of failing inside getHandle.
		if (biometric == null) {
			throw new NullPointerException("biometric");
		}
		IntByReference status = new IntByReference();
		// Blocks until the native capture returns; the status is an int written into the out
		// reference.
		NResult.check(NBiometricClientCaptureBiometric(getHandle(), biometric.getHandle(), status));
		// Maps the native int status to its enum constant.
		return NBiometricStatus.get(status.getValue());
	}

	/**
	 * Captures the biometrics of the given subject from devices assigned in the client.
	 *
	 * @param subject subject to capture.
	 * @return Status of operation.
	 */
	public NBiometricStatus capture(NSubject subject) {
		if (subject == null) {
			throw new NullPointerException("subject");
		}
		IntByReference status = new IntByReference();
		// Same flow as the single-biometric capture, but the native side captures the subject's
		// biometrics.
		NResult.check(NBiometricClientCapture(getHandle(), subject.getHandle(), status));
		return NBiometricStatus.get(status.getValue());
	}

	/**
	 * Starts capturing the given biometric asynchronously; the handler is notified on completion.
	 *
	 * @param biometric biometric to capture.
	 * @param attachment object passed to the handler.
	 * @param handler handler that receives the status of operation.
	 */
	public final <A> void capture(NBiometric biometric, A attachment, CompletionHandler<NBiometricStatus, ? super A> handler) {
		// Callback form of asynchronous capture: returns once the native operation has started,
		// and the outcome reaches the handler together with attachment.
		if (biometric == null) {
			throw new NullPointerException("biometric");
		}
		HNObjectByReference ref = new HNObjectByReference();
		// The native call starts the capture and hands back a handle to the running operation.
		NResult.check(NBiometricClientCaptureBiometricAsync(getHandle(), biometric.getHandle(), ref));
		HNObject asyncHandle = ref.getValue();
		try {
			// Registration takes over the handle; clearing the local afterwards keeps the finally
			// block from releasing it, while a throw from register leaves it set so it gets
			// released.
			NCompletionHandler.register(asyncHandle, attachment, handler);
			asyncHandle = null;
		} finally {
			NObject.unref(asyncHandle);
		}
	}

	/**
	 * Starts capturing the given subject asynchronously; the handler is notified on completion.
	 *
	 * @param subject subject to capture.
	 * @param attachment object passed to the handler.
	 * @param handler handler that receives the status of operation.
	 */
	public final <A> void capture(NSubject subject, A attachment, CompletionHandler<NBiometricStatus, ? super A> handler) {
		if (subject == null) {
			throw new NullPointerException("subject");
		}
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NBiometricClientCaptureAsync(getHandle(), subject.getHandle(), ref));
		HNObject asyncHandle = ref.getValue();
		try {
			// Same handover as the biometric variant: the handle is released here only if
			// registration throws.
			NCompletionHandler.register(asyncHandle, attachment, handler);
			asyncHandle = null;
		} finally {
			NObject.unref(asyncHandle);
		}
	}

	/**
	 * Starts capturing the given biometric asynchronously.
	 *
	 * @param biometric biometric to capture.
	 * @return {@link NAsyncOperation} for capturing.
	 */
	public NAsyncOperation<NBiometricStatus> captureAsync(NBiometric biometric) {
		// Returns the running operation instead of taking a handler; the caller waits on or polls
		// the returned object.
		if (biometric == null) {
			throw new NullPointerException("biometric");
		}
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NBiometricClientCaptureBiometricAsync(getHandle(), biometric.getHandle(), ref));
		HNObject asyncHandle = ref.getValue();
		try {
			// On success the NAsyncOperation owns the handle; if fromHandle throws, the finally
			// block releases it.
			NAsyncOperation<NBiometricStatus> operation = NAsyncOperation.fromHandle(asyncHandle);
			asyncHandle = null;
			return operation;
		} finally {
			NObject.unref(asyncHandle);
		}
	}

	/**
	 * Starts capturing the given subject asynchronously.
	 *
	 * @param subject subject to capture.
	 * @return {@link NAsyncOperation} for capturing.
	 */
	public NAsyncOperation<NBiometricStatus> captureAsync(NSubject subject) {
		if (subject == null) {
			throw new NullPointerException("subject");
		}
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NBiometricClientCaptureAsync(getHandle(), subject.getHandle(), ref));
		HNObject asyncHandle = ref.getValue();
		try {
			// Ownership passes to the returned operation exactly as in the biometric variant.
			NAsyncOperation<NBiometricStatus> operation = NAsyncOperation.fromHandle(asyncHandle);
			asyncHandle = null;
			return operation;
		} finally {
			NObject.unref(asyncHandle);
		}
	}

	/**
	 * Passes straight to native code; a failing result code becomes an exception.
	 */
	public void force() {
		NResult.check(NBiometricClientForce(getHandle()));
	}

	/**
	 * Passes straight to native code, like force.
	 */
	public void forceStart() {
		NResult.check(NBiometricClientForceStart(getHandle()));
	}

	/**
	 * Converts the native int value into an EnumSet through NBiometricType.getSet.
	 */
	public EnumSet<NBiometricType> getBiometricTypes() {
		IntByReference ref = new IntByReference();
		NResult.check(NBiometricClientGetBiometricTypes(getHandle(), ref));
		return NBiometricType.getSet(ref.getValue());
	}

	/**
	 * Gets current <code>NBiometric</code> being captured by the client.
	 */
	public NBiometric getCurrentBiometric() {
		// Wraps the handle of the biometric the native client reports as current; the handle is
		// released here only if wrapping fails.
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NBiometricClientGetCurrentBiometric(getHandle(), ref));
		HNObject current = ref.getValue();
		try {
			NBiometric biometric = NObject.fromHandle(current, true, true, NBiometric.class);
			current = null;
			return biometric;
		} finally {
			NObject.unref(current);
		}
	}

	/**
	 * Gets the time-out for current biometric completion.
	 */
	public int getCurrentBiometricCompletedTimeout() {
		// Read as a named property; the Integer result is unboxed, so a null value would throw
		// NullPointerException.
		return getProperty("CurrentBiometricCompletedTimeout", Integer.class);
	}

	/**
	 * Gets current <code>NSubject</code> being captured by the client.
	 */
	public NSubject getCurrentSubject() {
		// Subject counterpart of getCurrentBiometric, with the same handle handover.
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NBiometricClientGetCurrentSubject(getHandle(), ref));
		HNObject current = ref.getValue();
		try {
			NSubject subject = NObject.fromHandle(current, true, true, NSubject.class);
			current = null;
			return subject;
		} finally {
			NObject.unref(current);
		}
	}

	/**
	 * Gets custom biographic data schema.
	 */
	public NBiographicDataSchema getCustomDataSchema() {
		// Read as a named property rather than through a dedicated native function.
		return getProperty("CustomDataSchema", NBiographicDataSchema.class);
	}

	/**
	 * Gets database connection instance used by the client.
	 */
	public NDatabaseBiometricConnection getDatabaseConnection() {
		// Wraps the database connection handle the native client returns, using the same
		// release-on-failure pattern.
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NBiometricClientGetDatabaseConnection(getHandle(), ref));
		HNObject connectionHandle = ref.getValue();
		try {
			NDatabaseBiometricConnection connection = NObject.fromHandle(connectionHandle, true, true, NDatabaseBiometricConnection.class);
			connectionHandle = null;
			return connection;
		} finally {
			NObject.unref(connectionHandle);
		}
	}

	/**
	 * Gets device manager assigned to the client.
	 */
	public NDeviceManager getDeviceManager() {
		// Device manager handle wrapped the same way as the other object getters.
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NBiometricClientGetDeviceManager(getHandle(), ref));
		HNObject deviceManager = ref.getValue();
		try {
			NDeviceManager manager = NObject.fromHandle(deviceManager, true, true, NDeviceManager.class);
			deviceManager = null;
			return manager;
		} finally {
			NObject.unref(deviceManager);
		}
	}

	/**
	 * Gets face capture device.
	 */
	public NCamera getFaceCaptureDevice() {
		// Camera handle wrapped as NCamera, same pattern.
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NBiometricClientGetFaceCaptureDevice(getHandle(), ref));
		HNObject camera = ref.getValue();
		try {
			NCamera device = NObject.fromHandle(camera, true, true, NCamera.class);
			camera = null;
			return device;
		} finally {
			NObject.unref(camera);
		}
	}

	/**
	 * Gets finger scanner.
	 */
	public NFScanner getFingerScanner() {
		// Scanner handle wrapped as NFScanner.
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NBiometricClientGetFingerScanner(getHandle(), ref));
		HNObject scanner = ref.getValue();
		try {
			NFScanner device = NObject.fromHandle(scanner, true, true, NFScanner.class);
			scanner = null;
			return device;
		} finally {
			NObject.unref(scanner);
		}
	}

	/**
	 * Gets iris scanner.
	 */
	public NIrisScanner getIrisScanner() {
		// Iris scanner handle wrapped as NIrisScanner.
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NBiometricClientGetIrisScanner(getHandle(), ref));
		HNObject scanner = ref.getValue();
		try {
			NIrisScanner device = NObject.fromHandle(scanner, true, true, NIrisScanner.class);
			scanner = null;
			return device;
		} finally {
			NObject.unref(scanner);
		}
	}

	/**
	 * Converts the native int value into an EnumSet through NBiometricOperation.getSet.
	 */
	public EnumSet<NBiometricOperation> getLocalOperations() {
		IntByReference ref = new IntByReference();
		NResult.check(NBiometricClientGetLocalOperations(getHandle(), ref));
		return NBiometricOperation.getSet(ref.getValue());
	}

	/**
	 * Gets palm scanner.
	 */
	public NFScanner getPalmScanner() {
		// Uses the same NFScanner type as getFingerScanner but reads a separate native slot.
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NBiometricClientGetPalmScanner(getHandle(), ref));
		HNObject scanner = ref.getValue();
		try {
			NFScanner device = NObject.fromHandle(scanner, true, true, NFScanner.class);
			scanner = null;
			return device;
		} finally {
			NObject.unref(scanner);
		}
	}

	/**
	 * Gets collection of remote connections of the client.
	 */
	public RemoteConnectionCollection getRemoteConnections() {
		// No native call: the collection forwards to native code as its members are used.
		return remoteConnections;
	}

	/**
	 * Gets voice capture device.
	 */
	public NMicrophone getVoiceCaptureDevice() {
		// Microphone handle wrapped as NMicrophone.
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NBiometricClientGetVoiceCaptureDevice(getHandle(), ref));
		HNObject microphone = ref.getValue();
		try {
			NMicrophone device = NObject.fromHandle(microphone, true, true, NMicrophone.class);
			microphone = null;
			return device;
		} finally {
			NObject.unref(microphone);
		}
	}

	/**
	 * Gets value indicating whether client checks fingers for duplicates when capturing.
	 */
	public boolean isFingersCheckForDuplicatesWhenCapturing() {
		// Read as a named property and unboxed, so a null value would throw NullPointerException.
		return getProperty("Fingers.CheckForDuplicatesWhenCapturing", Boolean.class);
	}

	/**
	 * Native boolean returned through the out reference.
	 */
	public boolean isUseDeviceManager() {
		BooleanByReference ref = new BooleanByReference();
		NResult.check(NBiometricClientGetUseDeviceManager(getHandle(), ref));
		return ref.getValue();
	}

	/**
	 * Removes event handler for current biometric completed event.
	 */
	public void removeCurrentBiometricCompletedListener(ChangeListener listener) {
		// Builds a callback from the same stateChangedCallback, client and listener as the add
		// method, passes it to the native remove, and frees it afterwards.
		HNCallback listenerCallback = NTypes.createCallback(stateChangedCallback, this, listener);
		try {
			NResult.check(NBiometricClientRemoveCurrentBiometricCompleted(getHandle(), listenerCallback));
		} finally {
			NTypes.free(listenerCallback);
		}
	}

	/**
	 * Removes event handler for current subject completed event.
	 */
	public void removeCurrentSubjectCompletedListener(ChangeListener listener) {
		// Subject counterpart of the removal above, with the same build, call and free steps.
		HNCallback listenerCallback = NTypes.createCallback(stateChangedCallback, this, listener);
		try {
			NResult.check(NBiometricClientRemoveCurrentSubjectCompleted(getHandle(), listenerCallback));
		} finally {
			NTypes.free(listenerCallback);
		}
	}

	/**
	 * Passes straight to native code; a failing result code becomes an exception.
	 */
	public void repeat() {
		NResult.check(NBiometricClientRepeat(getHandle()));
	}

	public void setBiometricTypes(EnumSet<NBiometricType> value) {
		// A null set is rejected before the conversion, since NTypes.getValue needs a set to fold
		// into the int the native setter takes.
		if (value == null) {
			throw new NullPointerException();
		}
		NResult.check(NBiometricClientSetBiometricTypes(getHandle(), NTypes.getValue(value)));
	}

	/**
	 * Written as a named property, the counterpart of getCurrentBiometricCompletedTimeout.
	 */
	public void setCurrentBiometricCompletedTimeout(int value) {
		setProperty("CurrentBiometricCompletedTimeout", value);
	}

	/**
	 * Sets custom biographic data schema.
	 */
	public void setCustomDataSchema(NBiographicDataSchema value) {
		// Written as a named property, the counterpart of getCustomDataSchema.
		setProperty("CustomDataSchema", value);
	}

	/**
	 * Sets database connection instance used by the client.
	 */
	public void setDatabaseConnection(NDatabaseBiometricConnection value) {
		// toHandle turns the wrapper into the native handle the setter takes.
		NResult.check(NBiometricClientSetDatabaseConnection(getHandle(), toHandle(value)));
	}

	/**
	 * Sets an ODBC database connection for the client and returns it.
	 */
	public NOdbcBiometricConnection setDatabaseConnectionToOdbc(String dsn, String user) {
		// Each string gets its own wrapper and finally block, so if the user wrapper or any later
		// step throws, the DSN wrapper is still disposed; disposal runs user first, then DSN.
		NStringWrapper dsnWrapper = new NStringWrapper(dsn);
		try {
			NStringWrapper userWrapper = new NStringWrapper(user);
			try {
				HNObjectByReference ref = new HNObjectByReference();
				// The native call both sets the client's database connection and returns it
				// through ref.
				NResult.check(NBiometricClientSetDatabaseConnectionToOdbcN(getHandle(), dsnWrapper.getHandle(), userWrapper.getHandle(), ref));
				HNObject handle = ref.getValue();
				try {
					// The returned wrapper takes the handle; it is released here only if wrapping
					// throws.
					NOdbcBiometricConnection connection = NObject.fromHandle(handle, true, true, NOdbcBiometricConnection.class);
					handle = null;
					return connection;
				} finally {
					NObject.unref(handle);
				}
			} finally {
				userWrapper.dispose();
			}
		} finally {
			dsnWrapper.dispose();
		}
	}

	/**
	 * Sets an SQLite database connection for the client and returns it.
	 */
	public NSQLiteBiometricConnection setDatabaseConnectionToSQLite(String fileName) {
		// Single-string form of the ODBC setter: the file name wrapper is disposed on every path
		// after the native call.
		NStringWrapper fileNameWrapper = new NStringWrapper(fileName);
		try {
			HNObjectByReference ref = new HNObjectByReference();
			NResult.check(NBiometricClientSetDatabaseConnectionToSQLiteN(getHandle(), fileNameWrapper.getHandle(), ref));
			HNObject handle = ref.getValue();
			try {
				// Handle handover as in the ODBC variant.
				NSQLiteBiometricConnection connection = NObject.fromHandle(handle, true, true, NSQLiteBiometricConnection.class);
				handle = null;
				return connection;
			} finally {
				NObject.unref(handle);
			}
		} finally {
			fileNameWrapper.dispose();
		}
	}

	/**
	 * Same toHandle pattern as setDatabaseConnection.
	 */
	public void setFaceCaptureDevice(NCamera value) {
		NResult.check(NBiometricClientSetFaceCaptureDevice(getHandle(), toHandle(value)));
	}

	/**
	 * Same toHandle pattern.
	 */
	public void setFingerScanner(NFScanner value) {
		NResult.check(NBiometricClientSetFingerScanner(getHandle(), toHandle(value)));
	}

	/**
	 * Written as a named property, the counterpart of isFingersCheckForDuplicatesWhenCapturing.
	 */
	public void setFingersCheckForDuplicatesWhenCapturing(boolean value) {
		setProperty("Fingers.CheckForDuplicatesWhenCapturing", value);
	}

	/**
	 * Same toHandle pattern.
	 */
	public void setIrisScanner(NIrisScanner value) {
		NResult.check(NBiometricClientSetIrisScanner(getHandle(), toHandle(value)));
	}

	/**
	 * A null set is rejected before NTypes.getValue converts it to the native int.
	 */
	public void setLocalOperations(EnumSet<NBiometricOperation> value) {
		if (value == null) {
			throw new NullPointerException();
		}
		NResult.check(NBiometricClientSetLocalOperations(getHandle(), NTypes.getValue(value)));
	}

	public void setPalmScanner(NFScanner value) {
		// Same toHandle pattern, written to the palm scanner slot.
		NResult.check(NBiometricClientSetPalmScanner(getHandle(), toHandle(value)));
	}

	/**
	 * Boolean passed directly; a failing result code becomes an exception.
	 */
	public void setUseDeviceManager(boolean value) {
		NResult.check(NBiometricClientSetUseDeviceManager(getHandle(), value));
	}

	public void setVoiceCaptureDevice(NMicrophone value) {
		// Same toHandle pattern.
		NResult.check(NBiometricClientSetVoiceCaptureDevice(getHandle(), toHandle(value)));
	}

	public void skip() {
		// Passes straight to native code; a failing result code becomes an exception.
		NResult.check(NBiometricClientSkip(getHandle()));
	}
}
