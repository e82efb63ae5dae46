/*
 * Wraps a native engine that enrolls and verifies users and keeps a list of them. All of its
 * native functions are static and take no instance handle. The constructor initializes the engine
 * from an ini file, and dispose uninitializes it. In between, enroll and verify take a timeout and
 * return an NFFVStatus together with a new user or a match score. Stored users are exposed through
 * the inner UserCollection, which maps size, get, remove and clear onto the engine's global user
 * list. Every other collection operation throws UnsupportedOperationException.
 */
package com.pelnenor.biometrics.ffv;

import com.pelnenor.biometrics.client.NBiometricClient;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NAbstractDisposable;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NObjectCollection;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public class NFFV extends NAbstractDisposable {

	// ===========================================================
	// Public static fields
	// ===========================================================

	public static final int MAX_USER_COUNT = Integer.MAX_VALUE;

	// ===========================================================
	// Native methods
	// ===========================================================

	static {
		try {
			// Any failure in binding or registering is rethrown as ExceptionInInitializerError, so
			// the class fails to initialize and is not used half-registered.
			Native.register(NFFV.class, NBiometricClient.NATIVE_LIBRARY);

			// One type-of callback is registered for NFFV together with NFFVUser and NFFVStatus,
			// with no handle factory given.
			NTypeMap.add(new NCore.NativeTypeOf() {

				@Override
				public int typeOf(HNObjectByReference typePtr) {
					return NffvTypeOf(typePtr);
				}
			}, NFFV.class, NFFVUser.class, NFFVStatus.class);
		} catch (Throwable th) {

			throw new ExceptionInInitializerError(th);
		}
	}

	private static native int NffvCancel();

	private static native int NffvClearUsers();

	private static native int NffvEnrollEx(int timeout, IntByReference status, HNObjectByReference user);

	private static native int NffvGetMatchingThreshold(IntByReference threshold);

	private static native int NffvGetQualityThreshold(ByteByReference threshold);

	private static native int NffvGetUserByIdEx(int id, HNObjectByReference user);

	private static native int NffvGetUserCount(IntByReference count);

	private static native int NffvGetUserEx(int index, HNObjectByReference user);

	private static native int NffvGetUserIndexById(int id, IntByReference index);

	private static native int NffvInitializeExN(HNString iniFile);

	private static native int NffvRemoveUser(int index);

	private static native int NffvSetMatchingThreshold(int threshold);

	private static native int NffvSetQualityThreshold(byte threshold);

	private static native int NffvTypeOf(HNObjectByReference typePtr);

	private static native int NffvUninitialize();

	private static native int NffvVerify(HNObject user, int timeout, IntByReference status, IntByReference score);

	// ===========================================================
	// Constructors
	// ===========================================================

	public NFFV(String iniFile) {
		NStringWrapper wrapper = new NStringWrapper(iniFile);
		try {
			// If initialization fails, the wrapper is still disposed and the constructor throws
			// before users is assigned.
			NResult.check(NffvInitializeExN(wrapper.getHandle()));
		} finally {
			wrapper.dispose();
		}
		// The collection is built only after native initialization has succeeded.
		users = new UserCollection();
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	public static NType nativeTypeOf() {
		HNObjectByReference ptr = new HNObjectByReference();
		NResult.check(NffvTypeOf(ptr));
		HNObject hValue = ptr.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Ownership passed to the returned object
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public void cancel() {
		NResult.check(NffvCancel());
	}

	@Override
	protected void dispose(boolean disposing) {
		// The disposing flag is not consulted, so the native uninitialize runs on both dispose
		// paths.
		NResult.check(NffvUninitialize());
	}

	public EnrollmentResult enroll(int timeout) {
		HNObjectByReference user = new HNObjectByReference();
		IntByReference status = new IntByReference();
		// Native code fills both the status and the user handle; they are read only after the
		// result check passes.
		NResult.check(NffvEnrollEx(timeout, status, user));
		HNObject hUser = user.getValue();
		try {
			// Once fromHandle owns the user handle, hUser is nulled so the finally block does not
			// release it; if wrapping throws, the handle is unref'd.
			NFFVUser enrolledUser = NObject.fromHandle(hUser, true, true, NFFVUser.class);
			// Ownership passed to the returned object
			hUser = null;
			return new EnrollmentResult(enrolledUser, NFFVStatus.get(status.getValue()));
		} finally {
			NObject.unref(hUser);
		}
	}

	public int getMatchingThreshold() {
		IntByReference ptr = new IntByReference();
		NResult.check(NffvGetMatchingThreshold(ptr));
		return ptr.getValue();
	}

	public byte getQualityThreshold() {
		ByteByReference ptr = new ByteByReference();
		NResult.check(NffvGetQualityThreshold(ptr));
		return ptr.getValue();
	}

	public NFFVUser getUserById(int id) {
		HNObjectByReference ptr = new HNObjectByReference();
		NResult.check(NffvGetUserByIdEx(id, ptr));
		HNObject hUser = ptr.getValue();
		try {
			NFFVUser user = NObject.fromHandle(hUser, true, true, NFFVUser.class);
			// Ownership passed to the returned object
			hUser = null;
			return user;
		} finally {
			NObject.unref(hUser);
		}
	}

	/**
	 * Created once in the constructor and returned by getUsers; it keeps no native handle of its
	 * own.
	 */
	private final UserCollection users;

	public UserCollection getUsers() {
		// Unlike the other public methods here, getUsers calls the inherited check() before
		// returning the collection.
		check();
		return users;
	}

	public void setMatchingThreshold(int threshold) {
		NResult.check(NffvSetMatchingThreshold(threshold));
	}

	public void setQualityThreshold(byte threshold) {
		NResult.check(NffvSetQualityThreshold(threshold));
	}

	public VerificationResult verify(NFFVUser user, int timeout) {
		IntByReference status = new IntByReference();
		IntByReference score = new IntByReference();
		// A null user throws NullPointerException before the native call; score and status are
		// read only after a successful result.
		NResult.check(NffvVerify(user.getHandle(), timeout, status, score));
		return new VerificationResult(score.getValue(), NFFVStatus.get(status.getValue()));
	}

	// ===========================================================
	// Inner classes
	// ===========================================================

	public final class EnrollmentResult {

		private final NFFVUser user;

		private final NFFVStatus status;

		EnrollmentResult(NFFVUser user, NFFVStatus status) {
			this.user = user;
			this.status = status;
		}

		public NFFVStatus getStatus() {
			return status;
		}

		public NFFVUser getUser() {
			return user;
		}
	}

	public final class VerificationResult {

		private final int score;

		private final NFFVStatus status;

		VerificationResult(int score, NFFVStatus status) {
			this.score = score;
			this.status = status;
		}

		public int getScore() {
			return score;
		}

		public NFFVStatus getStatus() {
			return status;
		}
	}

	public final class UserCollection extends NObjectCollection<NFFVUser> {

		// ===========================================================
		// Constructors
		// ===========================================================

		UserCollection() {
			// The collection is given no handle, and every override below ignores its handle
			// argument and calls the engine's global functions.
			super(NFFVUser.class, null);
		}

		// ===========================================================
		// Public methods
		// ===========================================================

		public boolean contains(int userId) {
			// Relies on the native index lookup writing -1 for an id it does not hold.
			return indexOf(userId) != -1;
		}

		public NFFVUser getById(int id) {
			HNObjectByReference ptr = new HNObjectByReference();
			// Same lookup and ownership hand-off as NFFV.getUserById.
			NResult.check(NFFV.NffvGetUserByIdEx(id, ptr));
			HNObject hUser = ptr.getValue();
			try {
				NFFVUser user = NObject.fromHandle(hUser, true, true, NFFVUser.class);
				// Ownership passed to the returned object
				hUser = null;
				return user;
			} finally {
				NObject.unref(hUser);
			}
		}

		public int indexOf(int id) {
			IntByReference ptr = new IntByReference();
			NResult.check(NFFV.NffvGetUserIndexById(id, ptr));
			return ptr.getValue();
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			// Change notifications, adding, setting, capacity, bulk reads and removal by item or
			// by range have no native counterpart and throw.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, HNObject item) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, HNObject item, IntByReference index) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int clearNative(HNObject handle) {
			// Clearing removes every user the engine holds.
			return NFFV.NffvClearUsers();
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NFFVUser> array, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference array, IntByReference count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference item) {
			// Index-based reads go straight to the engine's user list, so indexes follow the
			// engine's own order.
			return NFFV.NffvGetUserEx(index, item);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			// Removal is by index only; to remove by id, find the index with indexOf first.
			return NFFV.NffvRemoveUser(index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeWithOutIndexNative(HNObject handle, HNObject item, IntByReference index) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int size) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setNative(HNObject handle, int index, HNObject value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference count) {
			// The size comes from the engine's user count on each call, not from a cached value.
			return NFFV.NffvGetUserCount(count);
		}
	}
}
