/*
 * Wraps a native method descriptor: at class load it binds the native functions and registers a
 * factory that builds descriptors from handles, then it exposes the parameters, the return
 * parameter and three ways to invoke the method on an instance. Each call passes the descriptor's
 * handle to a native function, checks the status code with NResult.check, and turns the output
 * handle into a Java object. The output handle is released with unref only when that conversion
 * throws before the success flag is set. Invocation results are unwrapped from an NValue into a
 * plain Java object, and the NValue is disposed afterwards. The nested ParameterCollection sends
 * its count, per-index and bulk reads to this descriptor's native functions.
 */
package com.pelnenor.beans;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.NValue;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public class NMethodDescriptor extends NMemberDescriptor {

	/**
	 * Created once per descriptor with this descriptor as owner, so getParameters always returns
	 * the same collection instance.
	 */
	private final ParameterCollection parameters = new ParameterCollection(this);

	static {
		// Binds the private static native methods below to NCore.NATIVE_LIBRARY; the static
		// initializer runs before any of them can be called.
		Native.register(NMethodDescriptor.class, NCore.NATIVE_LIBRARY);
		// Registers the native type query and a factory that wraps a handle as a new
		// NMethodDescriptor with ownsHandle false, together with the class list that follows.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference phType) {
				return NMethodDescriptorTypeOf(phType);
			}
		}, NMethodDescriptor.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject hValue) {
				return new NMethodDescriptor(hValue, false);
			}
		}, NParameterDescriptor.class, NCustomMethodDescriptor.class);
	}

	protected NMethodDescriptor(HNObject handle, boolean ownsHandle) {
		super(handle, ownsHandle);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NMethodDescriptorTypeOf(phType));
		HNObject hType = phType.getValue();
		// The success flag lets the finally block release hType only when fromHandle throws; after
		// a normal return the handle belongs to the returned NType.
		boolean success = false;
		try {
			NType value = fromHandle(hType, true, true, NType.class);
			success = true;
			return value;
		} finally {
			if (!success) {
				unref(hType);
			}
		}
	}

	public final ParameterCollection getParameters() {
		return parameters;
	}

	public final NParameterDescriptor getReturnParameter() {
		HNObjectByReference phParameter = new HNObjectByReference();
		// A non-success status makes NResult.check throw before any output handle is read, so
		// nothing needs releasing on that path.
		NResult.check(NMethodDescriptorGetReturnParameter(getHandle(), phParameter));
		HNObject hParameter = phParameter.getValue();
		boolean success = false;
		try {
			NParameterDescriptor value = fromHandle(hParameter, NParameterDescriptor.class);
			success = true;
			return value;
		} finally {
			if (!success) {
				unref(hParameter);
			}
		}
	}

	public final Object invoke(NObject instance, NPropertyBag parameters) {
		// The bag's handle is read directly below, so a null bag is rejected up front with the
		// argument name.
		if (parameters == null) {
			throw new NullPointerException("parameters");
		}
		HNObjectByReference phResult = new HNObjectByReference();
		NResult.check(NMethodDescriptorInvokeWithPropertyBag(getHandle(), toHandle(instance), parameters.getHandle(), phResult));
		HNObject hResult = phResult.getValue();
		boolean success = false;
		try {
			NValue result = fromHandle(hResult, NValue.class);
			success = true;
			try {
				// Conversion happens before dispose, and dispose sits in a finally so the NValue
				// is released even if toObject throws; a null result skips dispose.
				return NValue.toObject(result);
			} finally {
				if (result != null) {
					result.dispose();
				}
			}
		} finally {
			if (!success) {
				unref(hResult);
			}
		}
	}

	public final Object invoke(NObject instance, String methodArgs) {
		// The argument string goes to the native call as a handle, and the wrapper is disposed in
		// the outer finally after the call and conversion finish, whether or not they succeed.
		NStringWrapper stringWrapper = new NStringWrapper(methodArgs);
		try {
			HNObjectByReference phResult = new HNObjectByReference();
			NResult.check(NMethodDescriptorInvokeWithStringN(getHandle(), toHandle(instance), stringWrapper.getHandle(), phResult));
			HNObject hResult = phResult.getValue();
			boolean success = false;
			try {
				NValue result = fromHandle(hResult, NValue.class);
				success = true;
				try {
					return NValue.toObject(result);
				} finally {
					if (result != null) {
						result.dispose();
					}
				}
			} finally {
				if (!success) {
					unref(hResult);
				}
			}
		} finally {
			stringWrapper.dispose();
		}
	}

	public final Object invoke(NObject instance, Object[] methodArgs) {
		// The marshalled array and its length are passed together, and the array is disposed in
		// the outer finally once the native call and result conversion are done.
		ObjectArray methodArgs1 = new ObjectArray(methodArgs);
		try {
			HNObjectByReference phResult = new HNObjectByReference();
			NResult.check(NMethodDescriptorInvoke(getHandle(), toHandle(instance), methodArgs1, methodArgs1.length(), phResult));
			HNObject hResult = phResult.getValue();
			boolean success = false;
			try {
				NValue result = fromHandle(hResult, NValue.class);
				success = true;
				try {
					return NValue.toObject(result);
				} finally {
					if (result != null) {
						result.dispose();
					}
				}
			} finally {
				if (!success) {
					unref(hResult);
				}
			}
		} finally {
			methodArgs1.dispose();
		}
	}

	private static native int NMethodDescriptorTypeOf(HNObjectByReference phType);

	private static native int NMethodDescriptorGetReturnParameter(HNObject hHandle, HNObjectByReference phParameter);

	private static native int NMethodDescriptorInvoke(HNObject hHandle, HNObject hTarget, ObjectArray methodArgs, int methodArgsLength, HNObjectByReference phResult);

	private static native int NMethodDescriptorInvokeWithPropertyBag(HNObject hHandle, HNObject hTarget, HNObject hProperties, HNObjectByReference phResult);

	private static native int NMethodDescriptorInvokeWithStringN(HNObject hHandle, HNObject hTarget, HNString hProperties, HNObjectByReference phResult);

	private static native int NMethodDescriptorGetParameterCount(HNObject hHandle, IntByReference pnCount);

	private static native int NMethodDescriptorGetParameters(HNObject hHandle, PointerByReference ppParameters, IntByReference pnParametersCount);

	private static native int NMethodDescriptorGetParameter(HNObject hHandle, int index, HNObjectByReference phParameter);

	/**
	 * Read-only view of the parameters that forwards count, index lookup and bulk retrieval to
	 * native calls on the owning descriptor's handle.
	 */
	public static final class ParameterCollection extends NObjectReadOnlyCollection<NParameterDescriptor> {

		protected ParameterCollection(NMethodDescriptor owner) {
			super(NParameterDescriptor.class, owner);
		}

		@Override
		protected boolean isCache() {
			// Returns false so the collection does not act as a cache.
			return false;
		}

		@Override
		protected int addCollectionChangedNative(HNObject hHandle, HNCallback nCallback) {
			// Parameter collections raise no change notifications, so both subscribe and
			// unsubscribe throw.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hHandle, HNCallback nCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject hHandle, IntByReference pnCount) {
			return NMethodDescriptorGetParameterCount(hHandle, pnCount);
		}

		@Override
		protected int getNative(HNObject hHandle, int index, HNObjectByReference phValue) {
			return NMethodDescriptorGetParameter(hHandle, index, phValue);
		}

		@Override
		protected int getAllNative(HNObject hHandle, NObjectArray<NParameterDescriptor> nObjectArray, int nArraySize) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean supportsGetAllOut() {
			// Marks the bulk read through getAllOutNative as supported; the array-filling variant
			// getAllNative throws instead.
			return true;
		}

		@Override
		protected int getAllOutNative(HNObject hHandle, PointerByReference ppValues, IntByReference pnCount) {
			return NMethodDescriptorGetParameters(hHandle, ppValues, pnCount);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

	}

}
