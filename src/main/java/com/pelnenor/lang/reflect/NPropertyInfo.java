package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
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

import java.util.Map;

/**
 * Wraps a native property descriptor. Every accessor passes the native result to NResult.check
 * before reading the out parameter, so a failing call throws instead of returning a value.
 */
public final class NPropertyInfo extends NMemberInfo {

	static {
		// Binds this class's static native methods to the core library. This must run before any
		// of them is called, which is why it sits in the static initializer.
		Native.register(NPropertyInfo.class, NCore.NATIVE_LIBRARY);

		// Registers the type query and the factory so that handles of this native type are wrapped
		// as NPropertyInfo. Wrappers made by the factory are created with ownsHandle set to false.
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference pTypeHandle) {
				return NPropertyInfoTypeOf(pTypeHandle);
			}
		}, NPropertyInfo.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NPropertyInfo(handle, false);
			}
		});
	}

	private final StdValueCollection stdValues;

	/**
	 * Creates new instance of unmanaged type from pointer and determines whether or not this object is owner of
	 * unmanaged object.
	 */
	private NPropertyInfo(HNObject handle, boolean ownsHandle) {
		super(handle, ownsHandle);
		// Created once per instance. It holds this object as owner, and its reads call the native
		// count and item functions through that owner.
		stdValues = new StdValueCollection(this);
	}

	private static native int NPropertyInfoCanResetValue(HNObject hSelf, BooleanByReference pCanResetValue);

	private static native int NPropertyInfoGetDefaultValue(HNObject hSelf, HNObjectByReference pDefaultValue);

	private static native int NPropertyInfoGetFormat(HNObject hSelf, HNStringByReference pFormat);

	private static native int NPropertyInfoGetGetMethod(HNObject hSelf, HNObjectByReference pGetMethod);

	private static native int NPropertyInfoGetMaxValue(HNObject hSelf, HNObjectByReference pMaxValue);

	private static native int NPropertyInfoGetMinValue(HNObject hSelf, HNObjectByReference pMinValue);

	private static native int NPropertyInfoGetPropertyType(HNObject hSelf, HNObjectByReference pPropertyTypeHandle);

	private static native int NPropertyInfoGetSetMethod(HNObject hSelf, HNObjectByReference pSetMethod);

	private static native int NPropertyInfoGetStdValue(HNObject hSelf, int index, NNameValuePairData pValue);

	private static native int NPropertyInfoGetStdValueCount(HNObject hSelf, IntByReference pValue);

	private static native int NPropertyInfoGetStdValues(HNObject hSelf, PointerByReference ppStdValues, IntByReference pStdValueCount);

	private static native int NPropertyInfoGetValueN(HNObject hSelf, HNObject hInstance, HNObjectByReference pValue);

	private static native int NPropertyInfoResetValue(HNObject hSelf, HNObject hInstance);

	private static native int NPropertyInfoSetValueN(HNObject hSelf, HNObject hInstance, HNObject hValue);

	private static native int NPropertyInfoTypeOf(HNObjectByReference pType);

	/**
	 * Gets the <see cref="NType"/> that represents the structure of this <see cref="NPropertyInfo"/>.
	 *
	 * @return The <see cref="NType"/> that represents the structure of this <see cref="NPropertyInfo"/>.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NPropertyInfoTypeOf(phType));
		HNObject handle = phType.getValue();
		NType type = null;
		try {
			// After fromHandle succeeds, the handle is set to null so the finally block does not
			// unref it a second time. If fromHandle throws, the handle is still set and the
			// finally block releases it.
			type = fromHandle(handle, true, true, NType.class);
			handle = null;
		} finally {
			unref(handle);
		}
		return type;
	}

	/**
	 * Gets a value indicating whether a property value can be reset
	 *
	 * @return TRUE if property value can be reset
	 */
	public boolean canResetValue() {
		BooleanByReference pCanResetValue = new BooleanByReference();
		NResult.check(NPropertyInfoCanResetValue(getHandle(), pCanResetValue));
		return pCanResetValue.getValue();
	}

	/**
	 * Gets property default value.
	 *
	 * @return Property default value.
	 */
	public Object getDefaultValue() {
		HNObjectByReference phDefaultValue = new HNObjectByReference();
		NResult.check(NPropertyInfoGetDefaultValue(getHandle(), phDefaultValue));
		HNObject handle = phDefaultValue.getValue();
		Object value = null;
		try {
			// Uses the same handoff as nativeTypeOf. Once the handle is wrapped, the NValue
			// wrapper is responsible for it, and the local variable is cleared.
			NValue defaultValue = NObject.fromHandle(handle, NValue.class);
			handle = null;
			try {
				value = NValue.toObject(defaultValue);
			} finally {
				// The null check covers a null wrapper. Otherwise the NValue is disposed after
				// conversion, whether or not toObject throws.
				if (defaultValue != null) {
					defaultValue.dispose();
				}
			}
		} finally {
			NObject.unref(handle);
		}
		return value;
	}

	/**
	 * Gets the string format to be used for value to string conversion.
	 *
	 * @return The string format to be used for value to string conversion.
	 */
	public String getFormat() {
		HNStringByReference phFormat = new HNStringByReference();
		NResult.check(NPropertyInfoGetFormat(getHandle(), phFormat));
		HNString handle = phFormat.getValue();
		try {
			return NTypes.toString(handle);
		} finally {
			// The native string is freed even if the conversion to a Java string throws.
			NTypes.free(handle);
		}
	}

	/**
	 * Returns a get accessing method.
	 *
	 * @return Instance of <see cref="NMethodInfo"/> that represents the get method.
	 */
	public NMethodInfo getGetMethod() {
		HNObjectByReference phMethodInfo = new HNObjectByReference();
		NResult.check(NPropertyInfoGetGetMethod(getHandle(), phMethodInfo));
		HNObject handle = phMethodInfo.getValue();
		NMethodInfo value = null;
		try {
			// Wrapped with the two-argument fromHandle. The handle is cleared only after wrapping
			// succeeds, so a failure still releases it.
			value = fromHandle(handle, NMethodInfo.class);
			handle = null;
		} finally {
			unref(handle);
		}
		return value;
	}

	/**
	 * Returns property maximum value constraint.
	 *
	 * @return Property maximum value constraint.
	 */
	public Object getMaxValue() {
		HNObjectByReference phNValue = new HNObjectByReference();
		NResult.check(NPropertyInfoGetMaxValue(getHandle(), phNValue));
		HNObject handle = phNValue.getValue();
		Object value = null;
		try {
			NValue nValue = NObject.fromHandle(handle, NValue.class);
			handle = null;
			try {
				value = NValue.toObject(nValue);
			} finally {
				if (nValue != null) {
					nValue.dispose();
				}
			}
		} finally {
			unref(handle);
		}
		return value;
	}

	/**
	 * Returns property minimum value constraint.
	 *
	 * @return Property minimum value constraint.
	 */
	public Object getMinValue() {
		HNObjectByReference phNValue = new HNObjectByReference();
		NResult.check(NPropertyInfoGetMinValue(getHandle(), phNValue));
		HNObject handle = phNValue.getValue();
		Object value = null;
		try {
			NValue nValue = NObject.fromHandle(handle, NValue.class);
			handle = null;
			try {
				value = NValue.toObject(nValue);
			} finally {
				if (nValue != null) {
					nValue.dispose();
				}
			}
		} finally {
			unref(handle);
		}
		return value;
	}

	/**
	 * Gets the type of this property.
	 *
	 * @return Type of this property.
	 */
	public NType getPropertyType() {
		HNObjectByReference phPropertyType = new HNObjectByReference();
		NResult.check(NPropertyInfoGetPropertyType(getHandle(), phPropertyType));
		HNObject handle = phPropertyType.getValue();
		NType type = null;
		try {
			type = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
		} finally {
			NObject.unref(handle);
		}
		return type;
	}

	/**
	 * Returns a set accessing method.
	 *
	 * @return Instance of <see cref="NMethodInfo"/> that represents the set method.
	 */
	public NMethodInfo getSetMethod() {
		HNObjectByReference phMethodInfo = new HNObjectByReference();
		NResult.check(NPropertyInfoGetSetMethod(getHandle(), phMethodInfo));
		HNObject handle = phMethodInfo.getValue();
		NMethodInfo value = null;
		try {
			value = fromHandle(handle, NMethodInfo.class);
			handle = null;
		} finally {
			unref(handle);
		}
		return value;
	}

	/**
	 * Gets property standard values.
	 *
	 * @return Property standard values.
	 */
	public StdValueCollection getStdValues() {
		// Always returns the same collection instance, created in the constructor.
		return stdValues;
	}

	/**
	 * Gets a property value.
	 *
	 * @param instance Instance from which to get the property value
	 * @return Property value.
	 */
	public Object getValue(NObject instance) {
		HNObjectByReference phNValue = new HNObjectByReference();
		// The instance is passed by handle. The returned NValue goes through the same wrap,
		// convert and dispose sequence as getDefaultValue.
		NResult.check(NPropertyInfoGetValueN(getHandle(), toHandle(instance), phNValue));
		HNObject handle = phNValue.getValue();
		Object value = null;
		try {
			NValue nValue = NObject.fromHandle(handle, NValue.class);
			handle = null;
			try {
				value = NValue.toObject(nValue);
			} finally {
				if (nValue != null) {
					nValue.dispose();
				}
			}
		} finally {
			NObject.unref(handle);
		}
		return value;
	}

	/**
	 * Gets a property value.
	 *
	 * @param <E> Type of the property value.
	 * @param instance Instance from which to get the property value
	 * @param clazz Type of the property value.
	 * @return Property value.
	 */
	@SuppressWarnings("unchecked")
	public <E>E getValue(NObject instance, Class<E> clazz) {
		HNObjectByReference phNValue = new HNObjectByReference();
		NResult.check(NPropertyInfoGetValueN(getHandle(), toHandle(instance), phNValue));
		HNObject handle = phNValue.getValue();
		Object value = null;
		try {
			NValue nValue = NObject.fromHandle(handle, NValue.class);
			handle = null;
			try {
				value = nValue != null ? nValue.toClass(clazz) : null;
			} finally {
				if (nValue != null) {
					nValue.dispose();
				}
			}
		} finally {
			NObject.unref(handle);
		}
		// This cast is unchecked. A type mismatch shows up only where the caller uses the result.
		return (E)value;
	}

	/**
	 * Resets the value of the property on the given instance.
	 *
	 * @param instance Instance for which to reset the property value.
	 */
	public void resetValue(NObject instance) {
		NResult.check(NPropertyInfoResetValue(getHandle(), toHandle(instance)));
	}

	/**
	 * Sets a property value.
	 *
	 * @param <E> Type of value.
	 * @param instance Instance for which to set the property value.
	 * @param clazz Type of the property value.
	 * @param value Property value.
	 */
	public <E> void setValue(NObject instance, Class<E> clazz, E value) {
		// The temporary NValue exists only for the native call. It is disposed in the finally
		// block whether the call succeeds or throws.
		NValue nValue = NValue.fromClass(clazz, value);
		try {
			NResult.check(NPropertyInfoSetValueN(getHandle(), toHandle(instance), toHandle(nValue)));
		} finally {
			if (nValue != null) {
				nValue.dispose();
			}
		}
	}

	/**
	 * Sets a property value.
	 *
	 * @param instance Instance for which to set the property value.
	 * @param value Property value.
	 */
	public void setValue(NObject instance, Object value) {
		// The value is converted according to its runtime type instead of an explicit class.
		// Cleanup is the same as in the typed overload.
		NValue nValue = NValue.fromObject(value);
		try {
			NResult.check(NPropertyInfoSetValueN(getHandle(), toHandle(instance), toHandle(nValue)));
		} finally {
			if (nValue != null) {
				nValue.dispose();
			}
		}
	}

	/**
	 * Read-only collection of property standard values.
	 */
	public static final class StdValueCollection extends NStructureReadOnlyCollection<Map.Entry<String, Object>, NNameValuePairData> {

		/**
		 * A class literal cannot carry type arguments, so Map.Entry.class is cast through the raw
		 * Class type.
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		StdValueCollection(NPropertyInfo owner) {
			super((Class<Map.Entry<String, Object>>) (Class) Map.Entry.class, NNameValuePairData.class, owner);
		}

		@Override
		protected int getAllNative(HNObject hSelf, NStructureArray<Map.Entry<String, Object>, NNameValuePairData> value, int valueLength) {
			// Bulk reads into a caller-supplied array are not implemented for this read-only
			// collection.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addCollectionChangedNative(HNObject hSelf, HNCallback callback) {
			// Standard values expose no change notifications, so subscribing throws.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject hSelf, PointerByReference pValueArray, IntByReference pValueLength) {
			// The native side fills in the array pointer and the element count for every standard
			// value in a single call.
			return NPropertyInfoGetStdValues(hSelf, pValueArray, pValueLength);
		}

		@Override
		protected int getNative(HNObject hSelf, int index, NNameValuePairData value) {
			return NPropertyInfoGetStdValue(hSelf, index, value);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			// No object-to-collection conversion exists, because the collection cannot be written
			// to.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hSelf, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject hSelf, IntByReference pValue) {
			return NPropertyInfoGetStdValueCount(hSelf, pValue);
		}

		/**
		 * Reports that the out-variant bulk read, backed by NPropertyInfoGetStdValues, is
		 * available.
		 */
		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

    }

}
