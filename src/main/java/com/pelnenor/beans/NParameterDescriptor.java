/*
 * Wraps a native parameter descriptor handle and exposes its default, minimum and maximum values,
 * format string, parameter type and standard values, each read through a native call on the
 * handle. The value getters convert the returned native value to a plain Java object with
 * NValue.toObject and dispose the wrapper, while the standard values form a read-only view built
 * once in the constructor. The static block binds the native functions and registers the class
 * with NTypeMap together with a factory for wrapping handles.
 */
package com.pelnenor.beans;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStructureArray;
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
 * Describes the available parameter.
 *
 * @see NParameterBag
 */
public class NParameterDescriptor extends NDescriptor {

	/**
	 * Collection of standard values.
	 */
	public static final class StdValueCollection
			extends NStructureReadOnlyCollection<Map.Entry<String, Object>, NNameValuePairData> {

		/**
		 * Only the descriptor's own constructor creates this view; entries are read as name-value
		 * structs by index, in bulk or counted, and the remaining native hooks throw
		 * UnsupportedOperationException.
		 */
		@SuppressWarnings({"unchecked", "rawtypes"})
		StdValueCollection(NParameterDescriptor owner) {
			super((Class) Map.Entry.class, NNameValuePairData.class, owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<Map.Entry<String, Object>, NNameValuePairData> array, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference array, IntByReference pCount) {
			// supportsGetAllOut below returns true to mark this one-call bulk read as available.
			return NParameterDescriptorGetStdValues(handle, array, pCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, NNameValuePairData item) {
			return NParameterDescriptorGetStdValue(handle, index, item);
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
		protected int sizeNative(HNObject handle, IntByReference pSize) {
			return NParameterDescriptorGetStdValueCount(handle, pSize);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}
	}

	static {
		// JNA direct mapping of this class's native methods, done once when the class is
		// initialized.
		Native.register(NParameterDescriptor.class, NCore.NATIVE_LIBRARY);

		// NCustomParameterDescriptor.class is passed as the last argument, and the factory wraps
		// handles without claiming them.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return NParameterDescriptorTypeOf(phType);
			}
		}, NParameterDescriptor.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NParameterDescriptor(handle, false);
			}
		}, NCustomParameterDescriptor.class);
	}

	private final StdValueCollection stdValues;

	/**
	 * Protected so subclasses can wrap a handle; claimHandle is passed on unchanged.
	 */
	protected NParameterDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
		stdValues = new StdValueCollection(this);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NParameterDescriptorTypeOf(phType));
		HNObject phValue = phType.getValue();
		try {
			NType type = NObject.fromHandle(phValue, true, true, NType.class);
			// the returned object now owns the handle
			phValue = null;
			return type;
		} finally {
			// Receives null once the NType owns the handle, and the raw handle only if wrapping
			// failed.
			NObject.unref(phValue);
		}
	}

	/**
	 * Gets parameters default value.
	 *
	 * @return Default value.
	 */
	public final Object getDefaultValue() {
		HNObjectByReference phDefaultValue = new HNObjectByReference();
		NResult.check(NParameterDescriptorGetDefaultValue(getHandle(), phDefaultValue));
		HNObject phValue = phDefaultValue.getValue();
		try {
			// oValue starts null so the inner finally disposes only a wrapper that was actually
			// created, and phValue is cleared after wrapping so the outer unref reaches the raw
			// handle only on failure; getMaxValue and getMinValue follow the same steps.
			NValue oValue = null;
			try {
				oValue = NObject.fromHandle(phValue, NValue.class);
				phValue = null;
				return NValue.toObject(oValue);
			} finally {
				if (oValue != null) {
					oValue.dispose();
				}
			}
		} finally {
			NObject.unref(phValue);
		}
	}

	/**
	 * Gets parameters format.
	 *
	 * @return Format of the parameter.
	 */
	public final String getFormat() {
		HNStringByReference phFormat = new HNStringByReference();
		NResult.check(NParameterDescriptorGetFormat(getHandle(), phFormat));
		HNString hFormat = phFormat.getValue();
		try {
			// The native string is converted to a Java String and then freed in the finally block,
			// so it is released even if conversion fails.
			return NTypes.toString(hFormat);
		} finally {
			NTypes.free(hFormat);
		}
	}

	/**
	 * Gets parameters maximum value.
	 *
	 * @return Maximum value.
	 */
	public final Object getMaxValue() {
		HNObjectByReference phMaxValue = new HNObjectByReference();
		NResult.check(NParameterDescriptorGetMaxValue(getHandle(), phMaxValue));
		HNObject phValue = phMaxValue.getValue();
		try {
			NValue oValue = null;
			try {
				// Same ownership handoff as getDefaultValue, applied to the maximum.
				oValue = NObject.fromHandle(phValue, NValue.class);
				phValue = null;
				return NValue.toObject(oValue);
			} finally {
				if (oValue != null) {
					oValue.dispose();
				}
			}
		} finally {
			NObject.unref(phValue);
		}
	}

	/**
	 * Gets parameters minimum value.
	 *
	 * @return Minimum value.
	 */
	public final Object getMinValue() {
		HNObjectByReference phMinValue = new HNObjectByReference();
		NResult.check(NParameterDescriptorGetMinValue(getHandle(), phMinValue));
		HNObject phValue = phMinValue.getValue();
		try {
			NValue oValue = null;
			try {
				// Same ownership handoff as getDefaultValue, applied to the minimum.
				oValue = NObject.fromHandle(phValue, NValue.class);
				phValue = null;
				return NValue.toObject(oValue);
			} finally {
				if (oValue != null) {
					oValue.dispose();
				}
			}
		} finally {
			NObject.unref(phValue);
		}
	}

	/**
	 * Gets parameters type.
	 *
	 * @return Type of the parameter.
	 */
	public final NType getParameterType() {
		HNObjectByReference phParameterType = new HNObjectByReference();
		NResult.check(NParameterDescriptorGetParameterType(getHandle(), phParameterType));
		HNObject phValue = phParameterType.getValue();
		try {
			// Wrapped with the same fromHandle flags as nativeTypeOf; phValue is then cleared so
			// unref releases the handle only if wrapping failed.
			NType type = NObject.fromHandle(phValue, true, true, NType.class);
			phValue = null;
			return type;
		} finally {
			NObject.unref(phValue);
		}
	}

	/**
	 * Gets a collection containing standard values for parameter bag.
	 *
	 * @return Collection with standard values.
	 */
	public final StdValueCollection getStdValues() {
		// Returns the view built in the constructor, so repeated calls share one instance.
		return stdValues;
	}

	/**
	 * Bound by Native.register in the static block; each returns an int result code that callers
	 * pass to NResult.check.
	 */
	private static native int NParameterDescriptorGetDefaultValue(HNObject handle, HNObjectByReference phDefaultValue);

	private static native int NParameterDescriptorGetStdValue(HNObject handle, int index, NNameValuePairData pAt);

	private static native int NParameterDescriptorGetFormat(HNObject handle, HNStringByReference phFormat);

	private static native int NParameterDescriptorGetMaxValue(HNObject handle, HNObjectByReference phMaxValue);

	private static native int NParameterDescriptorGetMinValue(HNObject handle, HNObjectByReference phMinValue);

	private static native int NParameterDescriptorGetParameterType(HNObject handle, HNObjectByReference phParameterType);

	private static native int NParameterDescriptorGetStdValueCount(HNObject handle, IntByReference pCount);

	private static native int NParameterDescriptorGetStdValues(HNObject handle, PointerByReference ppArray, IntByReference pCount);

	private static native int NParameterDescriptorTypeOf(HNObjectByReference phType);

}
