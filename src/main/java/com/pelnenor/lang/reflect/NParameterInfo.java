/*
 * Wraps a native description of a single parameter, reading its name, type, format, attributes,
 * default value, minimum and maximum through natives bound with JNA. The getters that return a
 * handle or a string share one pattern: fill an out-reference, check the status with
 * NResult.check, convert the result to a Java value and release the native side. Standard values
 * form a read-only collection that is built from native name and value structures and exposed as
 * Map.Entry items.
 */
package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.NValue;
import com.pelnenor.util.NStructureReadOnlyCollection;
import com.pelnenor.util.jna.NNameValuePairData;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.EnumSet;
import java.util.Map;

public final class NParameterInfo extends NObject {

	/**
	 * Each element is read into an NNameValuePairData structure and exposed as a Map.Entry of name
	 * and value; bulk reads go only through getAllOutNative, since getAllNative throws.
	 */
	public static final class StdValueCollection
			extends
				NStructureReadOnlyCollection<Map.Entry<String, Object>, NNameValuePairData> {

		/**
		 * A class literal cannot carry type arguments, so Map.Entry.class is cast through the raw
		 * Class to the parameterized type, and the unchecked and raw warnings are suppressed.
		 */
		@SuppressWarnings({"unchecked", "rawtypes"})
		StdValueCollection(NParameterInfo parameterInfo) {
			super((Class<Map.Entry<String, Object>>)(Class)Map.Entry.class, NNameValuePairData.class, parameterInfo);
		}

		@Override
		protected int addCollectionChangedNative(HNObject collection, HNCallback handler) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject collection, IntByReference size) {
			return NParameterInfoGetStdValueCount(collection, size);
		}

		@Override
		protected int getNative(HNObject collection, int index, NNameValuePairData structure) {
			return NParameterInfoGetStdValue(collection, index, structure);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject collection, HNCallback handler) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject collection, NStructureArray<Map.Entry<String, Object>, NNameValuePairData> array, int arrayLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllOutNative(HNObject collection, PointerByReference array, IntByReference arrayLength) {
			return NParameterInfoGetStdValues(collection, array, arrayLength);
		}
	}

	private final StdValueCollection stdValues = new StdValueCollection(this);

	static {
		// Binds the natives and registers the class with NTypeMap; unlike NObjectPartInfo, no
		// further classes are listed.
		Native.register(NParameterInfo.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pType) {
				return NParameterInfoTypeOf(pType);
			}
		}, NParameterInfo.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// claimHandle is false; NObject.fromHandle, which calls this, claims the handle.
				return new NParameterInfo(handle, false);
			}
		});
	}

	private static native int NParameterInfoTypeOf(HNObjectByReference pType);

	/**
	 * Same handle sequence as NObjectPartInfo.nativeTypeOf, but for the parameter info type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference pType = new HNObjectByReference();
		NResult.check(NParameterInfoTypeOf(pType));
		final HNObject handle = pType.getValue();
		NType result;
		try {
			result = fromHandle(handle, true, true, NType.class);
		} catch (Throwable th) {
			unref(handle);
			throw th;
		}
		unref(null);
		return result;
	}

	private static native int NParameterInfoGetAttributes(HNObject handle, IntByReference pValue);

	private static native int NParameterInfoGetDefaultValue(HNObject handle, HNObjectByReference pValue);

	private static native int NParameterInfoGetFormat(HNObject handle, HNStringByReference valuePtr);

	private static native int NParameterInfoGetMaxValue(HNObject handle, HNObjectByReference pValue);

	private static native int NParameterInfoGetMinValue(HNObject handle, HNObjectByReference pValue);

	private static native int NParameterInfoGetName(HNObject handle, HNStringByReference pValue);

	private static native int NParameterInfoGetParameterType(HNObject handle, HNObjectByReference pValue);

	private static native int NParameterInfoGetStdValue(HNObject handle, int index, NNameValuePairData data);

	private static native int NParameterInfoGetStdValueCount(HNObject handle, IntByReference pCount);

	private static native int NParameterInfoGetStdValues(HNObject handle, PointerByReference ppArray, IntByReference pCount);

	private NParameterInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * The native call returns the attributes as one int, which NAttribute.getSet turns into an
	 * EnumSet.
	 */
	public EnumSet<NAttribute> getAttributes() {
		IntByReference pValue = new IntByReference();
		NResult.check(NParameterInfoGetAttributes(getHandle(), pValue));
		return NAttribute.getSet(pValue.getValue());
	}

	/**
	 * Wraps the native handle as an NValue, converts it to a plain Java object with
	 * NValue.toObject, and then disposes the NValue, so only the converted object leaves this
	 * method.
	 */
	public Object getDefaultValue() {
		HNObjectByReference pValue = new HNObjectByReference();
		NResult.check(NParameterInfoGetDefaultValue(getHandle(), pValue));
		HNObject handle = pValue.getValue();
		Object result;
		try {
			NValue nResult = fromHandle(handle, NValue.class);
			// Once fromHandle has returned, the NValue holds the handle and disposes it below.
			// Clearing the local makes the catch call unref(null) instead of releasing the handle
			// a second time.
			handle = null;
			try {
				result = NValue.toObject(nResult);
			} finally {
				// The guard lets a null result from fromHandle reach toObject without a dispose
				// call.
				if (nResult != null) {
					nResult.dispose();
				}
			}
		} catch (Throwable th) {
			unref(handle);
			throw th;
		}
		unref(null);
		return result;
	}

	/**
	 * Converts the native format string and frees it in finally, even when the conversion throws.
	 */
	public String getFormat() {
		HNStringByReference valuePtr = new HNStringByReference();
		NResult.check(NParameterInfoGetFormat(getHandle(), valuePtr));
		final HNString pHandle = valuePtr.getValue();
		try {
			return NTypes.toString(pHandle);
		} finally {
			NTypes.free(pHandle);
		}
	}

	/**
	 * Same hand-off as getDefaultValue: after wrapping, the local handle is set to null, so a
	 * failure in toObject does not release the handle twice.
	 */
	public Object getMaxValue() {
		HNObjectByReference pValue = new HNObjectByReference();
		NResult.check(NParameterInfoGetMaxValue(getHandle(), pValue));
		HNObject handle = pValue.getValue();
		Object result;
		try {
			NValue nResult = fromHandle(handle, NValue.class);
			handle = null;
			try {
				result = NValue.toObject(nResult);
			} finally {
				if (nResult != null) {
					nResult.dispose();
				}
			}
		} catch (Throwable th) {
			unref(handle);
			throw th;
		}
		unref(null);
		return result;
	}

	/**
	 * Mirrors getMaxValue, but for the minimum value.
	 */
	public Object getMinValue() {
		HNObjectByReference pValue = new HNObjectByReference();
		NResult.check(NParameterInfoGetMinValue(getHandle(), pValue));
		HNObject handle = pValue.getValue();
		Object result;
		try {
			NValue nResult = fromHandle(handle, NValue.class);
			handle = null;
			try {
				result = NValue.toObject(nResult);
			} finally {
				if (nResult != null) {
					nResult.dispose();
				}
			}
		} catch (Throwable th) {
			unref(handle);
			throw th;
		}
		unref(null);
		return result;
	}

	public String getName() {
		HNStringByReference pValue = new HNStringByReference();
		NResult.check(NParameterInfoGetName(getHandle(), pValue));
		final HNString value = pValue.getValue();
		try {
			return NTypes.toString(value);
		} finally {
			NTypes.free(value);
		}
	}

	/**
	 * Wraps the type handle with the same four-argument fromHandle overload that nativeTypeOf
	 * uses; the handle is released only if the wrap throws.
	 */
	public NType getParameterType() {
		HNObjectByReference pValue = new HNObjectByReference();
		NResult.check(NParameterInfoGetParameterType(getHandle(), pValue));
		final HNObject handle = pValue.getValue();
		NType result;
		try {
			result = fromHandle(handle, true, true, NType.class);
		} catch (Throwable th) {
			unref(handle);
			throw th;
		}
		unref(null);
		return result;
	}

	/**
	 * Returns the one collection created with this instance, the same object on every call.
	 */
	public StdValueCollection getStdValues() {
		return stdValues;
	}
}
