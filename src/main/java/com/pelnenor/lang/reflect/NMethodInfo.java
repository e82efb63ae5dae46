/*
 * Describes a native method: its native name, its parameters and return parameter, and invoking it
 * on an instance with arguments given as a property bag, a string or an object array. Parameters
 * are read through ParameterCollection, which forwards count, indexed and bulk reads to the native
 * parameter functions. Each invoke overload wraps its arguments for the native call and turns the
 * returned native value into a Java object with NValue.toObject. It then disposes the value and
 * the argument wrapper in nested finally blocks.
 */
package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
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

public final class NMethodInfo extends NMemberInfo {

	static {
		Native.register(NMethodInfo.class, NCore.NATIVE_LIBRARY);

		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pTypeOf) {
				return NMethodInfoTypeOf(pTypeOf);
			}
		}, NMethodInfo.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NMethodInfo(handle, false);
			}
		}, NParameterInfo.class);
	}

	/**
	 * Read-only collection over the owning method's parameters, with isCache returning false. Only
	 * size, indexed get and the out-array bulk read are implemented. getAllNative, the object
	 * transform and both change-notification hooks throw UnsupportedOperationException.
	 */
	public static final class ParameterCollection extends NObjectReadOnlyCollection<NParameterInfo> {

		protected ParameterCollection(NMethodInfo owner) {
			super(NParameterInfo.class, owner);
		}

		@Override
		protected boolean isCache() {
			return false;
		}

		/**
		 * Reports the out-array bulk read as supported; it is the only bulk read this collection
		 * implements, since getAllNative throws.
		 */
		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NParameterInfo> result, int resultLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference pResult, IntByReference pResultLength) {
			return NMethodInfoGetParameters(handle, pResult, pResultLength);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference pResult) {
			return NMethodInfoGetParameter(handle, index, pResult);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference pSize) {
			return NMethodInfoGetParameterCount(handle, pSize);
		}
	}

	/**
	 * One non-caching collection per NMethodInfo is created with this object as owner, and every
	 * getParameters call returns that same instance.
	 */
	private final ParameterCollection parameters = new ParameterCollection(this);

	private NMethodInfo(HNObject handle, boolean ref) {
		super(handle, ref);
	}

	private static native int NMethodInfoGetNativeName(HNObject hType, HNStringByReference pName);

	private static native int NMethodInfoGetParameter(HNObject hType, int index, HNObjectByReference pResult);

	private static native int NMethodInfoGetParameterCount(HNObject hType, IntByReference pCount);

	private static native int NMethodInfoGetParameters(HNObject hType, PointerByReference pResult, IntByReference pResultLength);

	private static native int NMethodInfoGetReturnParameter(HNObject hType, HNObjectByReference pResult);

	private static native int NMethodInfoInvoke(HNObject hType, HNObject hInstance, ObjectArray values, int valueCount, HNObjectByReference pResult);

	private static native int NMethodInfoInvokeWithPropertyBag(HNObject hType, HNObject hInstance, HNObject hParameters, HNObjectByReference pResult);

	private static native int NMethodInfoInvokeWithStringN(HNObject hType, HNObject hInstance, HNString hParameter, HNObjectByReference pResult);

	private static native int NMethodInfoTypeOf(HNObjectByReference pTypeOf);

	public static NType nativeTypeOf() {
		final HNObjectByReference pTypeOf = new HNObjectByReference();
		NResult.check(NMethodInfoTypeOf(pTypeOf));
		HNObject hTypeOf = pTypeOf.getValue();
		try {
			final NType typeOf = NObject.fromHandle(hTypeOf, true, true, NType.class);
			// The handle is owned by the wrapper now; release it only if wrapping failed.
			hTypeOf = null;
			return typeOf;
		} finally {
			NObject.unref(hTypeOf);
		}
	}

	/**
	 * Same string pattern as getName: convert the native string, then free it in finally.
	 */
	public String getNativeName() {
		final HNStringByReference pName = new HNStringByReference();
		NResult.check(NMethodInfoGetNativeName(getHandle(), pName));
		final HNString hName = pName.getValue();
		try {
			return NTypes.toString(hName);
		} finally {
			NTypes.free(hName);
		}
	}

	public ParameterCollection getParameters() {
		return parameters;
	}

	/**
	 * The return value's descriptor is wrapped as NParameterInfo, and the handle is unrefed in
	 * finally only if wrapping threw.
	 */
	public NParameterInfo getReturnParameter() {
		final HNObjectByReference pResult = new HNObjectByReference();
		NResult.check(NMethodInfoGetReturnParameter(getHandle(), pResult));
		HNObject hResult = pResult.getValue();
		try {
			final NParameterInfo result = NObject.fromHandle(hResult, NParameterInfo.class);
			hResult = null;
			return result;
		} finally {
			NObject.unref(hResult);
		}
	}

	/**
	 * The null check fails fast with an exception naming the argument before any native call,
	 * because parameters.getHandle() is called when the native arguments are built.
	 */
	public Object invoke(NObject instance, NPropertyBag parameters) {
		if (parameters == null)
			throw new NullPointerException("parameters"); //$NON-NLS-1$
		final HNObjectByReference pResult = new HNObjectByReference();
		NResult.check(NMethodInfoInvokeWithPropertyBag(getHandle(), toHandle(instance), parameters.getHandle(), pResult));
		HNObject hResult = pResult.getValue();
		try {
			final NValue value = NObject.fromHandle(hResult, NValue.class);
			hResult = null;
			try {
				// The NValue is disposed in finally after conversion, whether toObject returns or
				// throws. The null guard skips disposal when fromHandle gave null.
				return NValue.toObject(value);
			} finally {
				if (value != null) {
					value.dispose();
				}
			}
		} finally {
			NObject.unref(hResult);
		}
	}

	/**
	 * The string argument is wrapped in an NStringWrapper whose handle goes to the native call.
	 * The wrapper is disposed in the outer finally, after the returned NValue has been converted
	 * and disposed.
	 */
	public Object invoke(NObject instance, String parameters) {
		final NStringWrapper wParameters = new NStringWrapper(parameters);
		try {
			final HNObjectByReference pReturnValue = new HNObjectByReference();
			NResult.check(NMethodInfoInvokeWithStringN(getHandle(), toHandle(instance), wParameters.getHandle(), pReturnValue));
			HNObject hReturnValue = pReturnValue.getValue();
			try {
				final NValue value = NObject.fromHandle(hReturnValue, NValue.class);
				hReturnValue = null;
				try {
					return NValue.toObject(value);
				} finally {
					if (value != null) {
						value.dispose();
					}
				}
			} finally {
				NObject.unref(hReturnValue);
			}
		} finally {
			wParameters.dispose();
		}
	}

	/**
	 * The Java arguments are packed into an ObjectArray, and its length is passed as the value
	 * count; for example, three arguments give a valueCount of 3. The array stays alive until the
	 * outer finally, after the result has been converted.
	 */
	public Object invoke(NObject instance, Object[] parameters) {
		final ObjectArray values = new ObjectArray(parameters);
		try {
			final HNObjectByReference pResult = new HNObjectByReference();
			NResult.check(NMethodInfoInvoke(getHandle(), toHandle(instance), values, values.length(), pResult));
			HNObject hResult = pResult.getValue();
			try {
				final NValue value = NObject.fromHandle(hResult, NValue.class);
				hResult = null;
				try {
					return NValue.toObject(value);
				} finally {
					if (value != null) {
						value.dispose();
					}
				}
			} finally {
				NObject.unref(hResult);
			}
		} finally {
			values.dispose();
		}
	}
}
