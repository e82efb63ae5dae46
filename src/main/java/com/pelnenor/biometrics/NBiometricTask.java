/*
 * Wraps a native biometric task, reached through a handle, and exposes its operations, subjects,
 * gallery id, timeout, biometric, connection, status, error and statistics. Each accessor passes
 * getHandle() to a JNA-bound native function and hands the returned code to NResult.check, which
 * turns a failure code into an exception. The nested SubjectCollection connects the hooks of
 * NObjectCollection to the task's native subject functions. The static block binds those functions
 * and registers this class with NTypeMap, so that native handles of this type can be wrapped.
 */
package com.pelnenor.biometrics;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NExpandableObject;
import com.pelnenor.util.NObjectCollection;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.EnumSet;

public final class NBiometricTask extends NExpandableObject {

	/**
	 * Each supported hook forwards the owning task's handle to one native subject function.
	 * Collection-changed events, range removal, removal by item and the object transform have no
	 * native counterpart here, so those hooks throw UnsupportedOperationException.
	 */
	public static final class SubjectCollection extends NObjectCollection<NSubject> {

		SubjectCollection(NBiometricTask parent) {
			super(NSubject.class, parent);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, HNObject item) {
			return NBiometricTaskInsertSubject(handle, index, item);
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, HNObject item, IntByReference index) {
			return NBiometricTaskAddSubject(handle, item, index);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NBiometricTaskClearSubjects(handle);
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NSubject> buffer, int bufferCount) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(final HNObject handle, PointerByReference buffer, IntByReference bufferSize) {
			return NBiometricTaskGetSubjects(handle, buffer, bufferSize);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference capacity) {
			return NBiometricTaskGetSubjectCapacity(handle, capacity);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference item) {
			return NBiometricTaskGetSubject(handle, index, item);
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
			return NBiometricTaskRemoveSubjectAt(handle, index);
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
		protected int setCapacityNative(HNObject handle, int capacity) {
			return NBiometricTaskSetSubjectCapacity(handle, capacity);
		}

		@Override
		protected int setNative(HNObject handle, int index, HNObject item) {
			return NBiometricTaskSetSubject(handle, index, item);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference count) {
			return NBiometricTaskGetSubjectCount(handle, count);
		}

		/**
		 * getAllNative throws in this class, so reading all subjects at once has to go through
		 * getAllOutNative, which this flag reports as available.
		 */
		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}
	}

	/**
	 * Built once per wrapper with this task as its parent, so getSubjects returns the same
	 * instance on every call.
	 */
	private final SubjectCollection subjects = new SubjectCollection(this);

	static {
		// Binds this class's private static native methods to the library on class load, before
		// any accessor can call them.
		Native.register(NBiometricTask.class, NBiometrics.NATIVE_LIBRARY);
		// Registers the native type-of function, a factory that wraps an existing handle, and the
		// related classes that NTypeMap associates with this type.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pType) {
				return NBiometricTaskTypeOf(pType);
			}
		}, NBiometricTask.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// Handles wrapped through the type map use claimHandle false. The public
				// constructor passes true.
				return new NBiometricTask(handle, false);
			}
		}, NBiometricOperation.class, NSubject.class, NBiometricConnection.class, NBiometricEngine.class);
	}

	/**
	 * A null set throws NullPointerException in create, before any native object exists.
	 */
	public NBiometricTask(EnumSet<NBiometricOperation> operations) {
		this(create(operations), true);
	}

	private NBiometricTask(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * The EnumSet is converted to a single int by NTypes.getValue. If the native create returns a
	 * failure code, NResult.check throws, so no handle is returned or wrapped.
	 */
	private static HNObject create(EnumSet<NBiometricOperation> operations) {
		if (operations == null) {
			throw new NullPointerException("operations");
		}
		HNObjectByReference pResult = new HNObjectByReference();
		NResult.check(NBiometricTaskCreate(NTypes.getValue(operations), pResult));
		return pResult.getValue();
	}

	/**
	 * Once fromHandle succeeds, value is set to null and the finally block releases nothing. If
	 * fromHandle throws, value still holds the handle, and the finally block unrefs it so that it
	 * does not leak.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference pResult = new HNObjectByReference();
		NResult.check(NBiometricTaskTypeOf(pResult));
		HNObject value = pResult.getValue();
		try {
			NType type = NObject.fromHandle(value, true, true, NType.class);
			// ownership of the handle passed to the wrapper
			value = null;
			return type;
		} finally {
			NObject.unref(value);
		}
	}

	/**
	 * Uses the same release-on-failure pattern as nativeTypeOf; the returned wrapper owns the
	 * handle.
	 */
	public NBiometric getBiometric() {
		HNObjectByReference pValue = new HNObjectByReference();
		NResult.check(NBiometricTaskGetBiometric(getHandle(), pValue));
		HNObject value = pValue.getValue();
		try {
			NBiometric biometric = NObject.fromHandle(value, true, true, NBiometric.class);
			value = null;
			return biometric;
		} finally {
			NObject.unref(value);
		}
	}

	/**
	 * Same ownership pattern: the handle is released here only if wrapping it fails.
	 */
	public NBiometricConnection getConnection() {
		HNObjectByReference pValue = new HNObjectByReference();
		NResult.check(NBiometricTaskGetConnection(getHandle(), pValue));
		HNObject value = pValue.getValue();
		try {
			NBiometricConnection connection = NObject.fromHandle(value, true, true, NBiometricConnection.class);
			value = null;
			return connection;
		} finally {
			NObject.unref(value);
		}
	}

	/**
	 * Unlike the object getters, this always unrefs the handle in finally, after NError.get has
	 * built the Throwable from it.
	 */
	public Throwable getError() {
		HNObjectByReference pError = new HNObjectByReference();
		NResult.check(NBiometricTaskGetError(getHandle(), pError));
		final HNObject value = pError.getValue();
		try {
			return NError.get(value);
		} finally {
			NObject.unref(value);
		}
	}

	/**
	 * The native string is freed in finally, so it is released even if converting it to a Java
	 * String throws.
	 */
	public String getGalleryId() {
		HNStringByReference pValue = new HNStringByReference();
		NResult.check(NBiometricTaskGetGalleryId(getHandle(), pValue));
		try {
			return NTypes.toString(pValue.getValue());
		} finally {
			NTypes.free(pValue.getValue());
		}
	}

	/**
	 * The native int is decoded back into enum members by NBiometricOperation.getSet, the reverse
	 * of the NTypes.getValue conversion used by create and setOperations.
	 */
	public EnumSet<NBiometricOperation> getOperations() {
		IntByReference pValue = new IntByReference();
		NResult.check(NBiometricTaskGetOperations(getHandle(), pValue));
		return NBiometricOperation.getSet(pValue.getValue());
	}

	public NPropertyBag getStatistics() {
		HNObjectByReference pStatistics = new HNObjectByReference();
		NResult.check(NBiometricTaskGetStatistics(getHandle(), pStatistics));
		HNObject value = pStatistics.getValue();
		try {
			NPropertyBag bag = NObject.fromHandle(value, true, true, NPropertyBag.class);
			value = null;
			return bag;
		} finally {
			NObject.unref(value);
		}
	}

	public NBiometricStatus getStatus() {
		IntByReference pValue = new IntByReference();
		NResult.check(NBiometricTaskGetStatus(getHandle(), pValue));
		return NBiometricStatus.get(pValue.getValue());
	}

	public SubjectCollection getSubjects() {
		return subjects;
	}

	/**
	 * Converts the native duration with NTypes.toDuration; setTimeout uses
	 * NTypes.toNativeDuration, so both accessors use the same Java-side unit.
	 */
	public long getTimeout() {
		LongByReference pValue = new LongByReference();
		NResult.check(NBiometricTaskGetTimeout(getHandle(), pValue));
		return NTypes.toDuration(pValue.getValue());
	}

	public void setBiometric(NBiometric biometric) {
		NResult.check(NBiometricTaskSetBiometric(getHandle(), NObject.toHandle(biometric)));
	}

	public void setConnection(NBiometricConnection connection) {
		NResult.check(NBiometricTaskSetConnection(getHandle(), NObject.toHandle(connection)));
	}

	/**
	 * The temporary native string exists only for the duration of the call and is disposed in
	 * finally, even when the native call fails.
	 */
	public void setGalleryId(String galleryId) {
		NStringWrapper gallerId = new NStringWrapper(galleryId);
		try {
			NResult.check(NBiometricTaskSetGalleryId(getHandle(), gallerId.getHandle()));
		} finally {
			gallerId.dispose();
		}
	}

	/**
	 * A null set throws before the native call, so the task's operations stay unchanged.
	 */
	public void setOperations(EnumSet<NBiometricOperation> operations) {
		if (operations == null) {
			throw new NullPointerException("value");
		}
		NResult.check(NBiometricTaskSetOperations(getHandle(), NTypes.getValue(operations)));
	}

	public void setTimeout(long value) {
		NResult.check(NBiometricTaskSetTimeout(getHandle(), NTypes.toNativeDuration(value)));
	}

	private static native int NBiometricTaskAddSubject(HNObject hTask, HNObject hSubject, IntByReference index);

	private static native int NBiometricTaskClearSubjects(HNObject hTask);

	private static native int NBiometricTaskCreate(int operations, HNObjectByReference ppTask);

	private static native int NBiometricTaskGetBiometric(HNObject hTask, HNObjectByReference pBiometric);

	private static native int NBiometricTaskGetConnection(HNObject hTask, HNObjectByReference pConnection);

	private static native int NBiometricTaskGetError(HNObject handle, HNObjectByReference pError);

	private static native int NBiometricTaskGetGalleryId(HNObject hTask, HNStringByReference pGalleryId);

	private static native int NBiometricTaskGetOperations(HNObject handle, IntByReference pValue);

	private static native int NBiometricTaskGetStatistics(HNObject hTask, HNObjectByReference value);

	private static native int NBiometricTaskGetStatus(HNObject handle, IntByReference pStatus);

	private static native int NBiometricTaskGetSubject(HNObject hTask, int index, HNObjectByReference pSubject);

	private static native int NBiometricTaskGetSubjectCapacity(HNObject hTask, IntByReference capacity);

	private static native int NBiometricTaskGetSubjectCount(HNObject hTask, IntByReference count);

	private static native int NBiometricTaskGetSubjects(HNObject hTask, PointerByReference pSubjects,
			IntByReference pCount);

	private static native int NBiometricTaskGetTimeout(HNObject handle, LongByReference pValue);

	private static native int NBiometricTaskInsertSubject(HNObject hTask, int index, HNObject hSubject);

	private static native int NBiometricTaskRemoveSubjectAt(HNObject hTask, int index);

	private static native int NBiometricTaskSetBiometric(HNObject hTask, HNObject hBiometric);

	private static native int NBiometricTaskSetConnection(HNObject hTask, HNObject hConnection);

	private static native int NBiometricTaskSetGalleryId(HNObject hTask, HNString galleryId);

	private static native int NBiometricTaskSetOperations(HNObject handle, int value);

	private static native int NBiometricTaskSetSubject(HNObject hTask, int index, HNObject hSubject);

	private static native int NBiometricTaskSetSubjectCapacity(HNObject hTask, int capacity);

	private static native int NBiometricTaskSetTimeout(HNObject handle, long value);

	private static native int NBiometricTaskTypeOf(HNObjectByReference pType);

}
