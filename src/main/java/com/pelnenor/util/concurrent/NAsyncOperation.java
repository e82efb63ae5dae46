/*
 * Presents a native asynchronous operation as a java.util.concurrent.Future. Every status query
 * (canceled, completed, faulted, error, status) is a direct native call on the wrapped handle.
 * Both get methods first block in the native wait-any routine, using a one-element handle array,
 * and then read and convert the result in getRaw. The static block binds the native functions and
 * registers this class in the type map, so generic handle conversion produces NAsyncOperation
 * wrappers. Completion listeners are attached and detached through native callbacks built from the
 * inherited stateChangedCallback.
 */
package com.pelnenor.util.concurrent;

import com.pelnenor.event.ChangeListener;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.NValue;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class NAsyncOperation<V> extends NObject implements Future<V> {

	static {
		// Runs on first use of the class, so the native functions are bound before any wrapper
		// exists. Wrappers created through the type map are constructed with disposable set to
		// false.
		Native.register(NAsyncOperation.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference reference) {
				return NAsyncOperationTypeOf(reference);
			}
		}, NAsyncOperation.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NAsyncOperation<Object>(handle, false);
			}
		}, NAsyncStatus.class);
	}

	private static native int NAsyncOperationAddCompleted(HNObject operation, HNCallback callback);
	private static native int NAsyncOperationCancel(HNObject operation, boolean stop);
	private static native int NAsyncOperationGetError(HNObject operation, HNObjectByReference result);
	private static native int NAsyncOperationGetResult(HNObject operation, HNObjectByReference result);
	private static native int NAsyncOperationGetStatus(HNObject operation, IntByReference result);
	private static native int NAsyncOperationIsCanceled(HNObject operation, BooleanByReference result);
	private static native int NAsyncOperationIsCompleted(HNObject operation, BooleanByReference result);
	private static native int NAsyncOperationIsFaulted(HNObject operation, BooleanByReference result);
	private static native int NAsyncOperationRemoveCompleted(HNObject operation, HNCallback callback);
	private static native int NAsyncOperationTypeOf(HNObjectByReference type);
	private static native int NAsyncOperationWaitAny(HNObjectByReference operations, int count, IntByReference index);
	private static native int NAsyncOperationWaitAnyTimed(HNObjectByReference operations, int count, int timeout, IntByReference index);

	NAsyncOperation(HNObject handle, boolean disposable) {
		super(handle, disposable);
	}

	/**
	 * Unchecked: V is never compared with the native result's type, so a mismatch appears as
	 * ClassCastException only where the caller uses the value.
	 */
	@SuppressWarnings("unchecked")
	public static <V> NAsyncOperation<V> fromHandle(HNObject handle) {
		return (NAsyncOperation<V>) fromHandle(handle, NAsyncOperation.class);
	}

	@SuppressWarnings("unchecked")
	private V getRaw() throws ExecutionException {
		// Checked before fetching the result, so a canceled operation raises CancellationException
		// instead of whatever the native result call reports.
		if (isCancelled()) {
			throw new CancellationException();
		}
		HNObjectByReference ref = new HNObjectByReference();
		NResult.checkAll(NResult.checkExecution(NResult.checkUnchecked(NAsyncOperationGetResult(getHandle(), ref))));
		HNObject valueHandle = ref.getValue();
		NValue value = null;
		try {
			value = fromHandle(valueHandle, NValue.class);
			// Clearing the local hands the handle over to the NValue wrapper. The finally block's
			// unref then acts only if fromHandle failed before taking it, and the wrapper is
			// disposed once its value has been converted.
			valueHandle = null;
			return (V) NValue.toObject(value);
		} finally {
			unref(valueHandle);
			if (value != null) {
				value.dispose();
			}
		}
	}

	/**
	 * @return a {@link NType} object that represents the type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NAsyncOperationTypeOf(ref));
		HNObject handle = ref.getValue();
		try {
			return fromHandle(handle, true, true, NType.class);
		} catch (Throwable e) {
			// the handle is owned by the returned type only on success
			unref(handle);
			throw e;
		}
	}

	public void addCompletedListener(ChangeListener listener) {
		// A fresh callback is built from stateChangedCallback, this operation and the listener,
		// and it is freed right after the native call. removeCompletedListener builds one from the
		// same three values in the same way.
		HNCallback callback = NTypes.createCallback(stateChangedCallback, this, listener);
		try {
			NResult.check(NAsyncOperationAddCompleted(getHandle(), callback));
		} finally {
			NTypes.free(callback);
		}
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Returns the cancellation state read after the request, not whether this call changed it;
		// cancelling an already canceled operation returns true.
		NResult.check(NAsyncOperationCancel(getHandle(), mayInterruptIfRunning));
		return isCancelled();
	}

	@Override
	public V get() throws ExecutionException {
		// The native wait takes an array of handles. A single reference serves as a one-element
		// array, and the returned index is ignored because only index 0 exists.
		HNObjectByReference operations = new HNObjectByReference();
		operations.setValue(getHandle());
		NResult.check(NAsyncOperationWaitAny(operations, 1, new IntByReference()));
		return getRaw();
	}

	@Override
	public V get(long timeout, TimeUnit unit) throws ExecutionException, TimeoutException {
		HNObjectByReference operations = new HNObjectByReference();
		operations.setValue(getHandle());
		int millis;
		// -1 is passed to the native wait unchanged, whatever the unit. Any other value must
		// convert to 0..2147483647 ms. For example, 3 SECONDS becomes 3000, while a negative
		// timeout or one over about 24.8 days throws IllegalArgumentException.
		if (timeout != -1) {
			long lMillis = unit.toMillis(timeout);
			if ((lMillis < 0) || (lMillis > 0x7FFFFFFF)) {
				throw new IllegalArgumentException("timeout is out of range");
			}
			millis = (int) lMillis;
		} else {
			millis = -1;
		}

		IntByReference index = new IntByReference();
		NResult.check(NAsyncOperationWaitAnyTimed(operations, 1, millis, index));
		// Index 0 is the only operation in the array, so any other value means it did not finish
		// within the timeout.
		if (index.getValue() != 0) {
			throw new TimeoutException();
		}
		return getRaw();
	}

	/**
	 * The native error handle is released in finally, whether or not NError.get succeeds in
	 * turning it into a Throwable.
	 */
	public Throwable getError() {
		HNObjectByReference value = new HNObjectByReference();
		NResult.check(NAsyncOperationGetError(getHandle(), value));
		HNObject valueHandle = value.getValue();
		try {
			return NError.get(valueHandle);
		} finally {
			unref(valueHandle);
		}
	}

	public final NAsyncStatus getStatus() {
		IntByReference ref = new IntByReference();
		NResult.check(NAsyncOperationGetStatus(getHandle(), ref));
		// The raw integer is mapped through NAsyncStatus.get, so it must be one of that enum's
		// values.
		return NAsyncStatus.get(ref.getValue());
	}

	@Override
	public boolean isCancelled() {
		BooleanByReference ref = new BooleanByReference();
		NResult.check(NAsyncOperationIsCanceled(getHandle(), ref));
		return ref.getValue();
	}

	@Override
	public boolean isDone() {
		BooleanByReference ref = new BooleanByReference();
		NResult.check(NAsyncOperationIsCompleted(getHandle(), ref));
		return ref.getValue();
	}

	public boolean isFaulted() {
		BooleanByReference ref = new BooleanByReference();
		NResult.check(NAsyncOperationIsFaulted(getHandle(), ref));
		return ref.getValue();
	}

	public void removeCompletedListener(ChangeListener listener) {
		HNCallback callback = NTypes.createCallback(stateChangedCallback, this, listener);
		try {
			NResult.check(NAsyncOperationRemoveCompleted(getHandle(), callback));
		} finally {
			NTypes.free(callback);
		}
	}

}
