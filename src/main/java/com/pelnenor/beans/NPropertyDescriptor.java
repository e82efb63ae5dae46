/*
 * Wraps a native property descriptor handle so Java code can read property metadata (type, format,
 * default, minimum, maximum, standard values) and get, set, reset or watch a property's value on a
 * target object. Each public method calls a bound native function, passes its int result to
 * NResult.check, and only then reads the out-parameter, releasing any native reference in finally
 * blocks. Values cross the boundary as NValue objects: getters wrap the returned handle, convert
 * it to Java and dispose it, while setters build an NValue from the Java value and dispose it
 * after the call. The static initializer must run first, because it binds the natives and
 * registers the type with NTypeMap. The nested StdValueCollection exposes the standard values as
 * read-only name/value entries.
 */
package com.pelnenor.beans;

import com.pelnenor.event.ChangeListener;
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

public class NPropertyDescriptor extends NMemberDescriptor {

	static {
		// Binds every private static native method below to the core library by method name; none
		// of them can be called before this runs.
		Native.register(NPropertyDescriptor.class, NCore.NATIVE_LIBRARY);
		// Registers the native type lookup and a factory that wraps a handle with claimHandle
		// false; NCustomPropertyDescriptor.class is passed in the same registration.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeRef) {
				return NPropertyDescriptorTypeOf(typeRef);
			}

		}, NPropertyDescriptor.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NPropertyDescriptor(handle, false);
			}

		}, NCustomPropertyDescriptor.class);
	}

	private static native int NPropertyDescriptorAddValueChanged(HNObject handle, HNObject target, HNCallback action);

	private static native int NPropertyDescriptorCanResetValue(HNObject handle, HNObject target, BooleanByReference value);

	private static native int NPropertyDescriptorGetDefaultValue(HNObject handle, HNObjectByReference value);

	private static native int NPropertyDescriptorGetFormat(HNObject handle, HNStringByReference value);

	private static native int NPropertyDescriptorGetMaxValue(HNObject handle, HNObjectByReference value);

	private static native int NPropertyDescriptorGetMinValue(HNObject handle, HNObjectByReference value);

	private static native int NPropertyDescriptorGetPropertyType(HNObject handle, HNObjectByReference type);

	private static native int NPropertyDescriptorGetStdValueCount(HNObject handle, IntByReference count);

	private static native int NPropertyDescriptorGetStdValue(HNObject handle, int index, NNameValuePairData value);

	private static native int NPropertyDescriptorGetStdValues(HNObject handle, PointerByReference values, IntByReference count);

	private static native int NPropertyDescriptorGetValueN(HNObject handle, HNObject target, HNObjectByReference value);

	private static native int NPropertyDescriptorRemoveValueChanged(HNObject handle, HNObject target, HNCallback action);

	private static native int NPropertyDescriptorResetValue(HNObject handle, HNObject target);

	private static native int NPropertyDescriptorSetValueN(HNObject handle, HNObject target, HNObject value);

	private static native int NPropertyDescriptorTypeOf(HNObjectByReference type);

	/**
	 * If wrapping the type handle throws, handle is still set and the finally block unrefs it;
	 * once wrapped, handle is cleared so the finally block no longer passes that reference to
	 * unref.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference ptr = new HNObjectByReference();
		NResult.check(NPropertyDescriptorTypeOf(ptr));
		HNObject handle = ptr.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Built once in the constructor and returned by getStdValues, so every caller shares the same
	 * collection bound to this descriptor.
	 */
	private final StdValueCollection stdValues;

	/**
	 * The factory registered above passes claimHandle false; subclasses may pass either value
	 * through to the superclass.
	 */
	protected NPropertyDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
		stdValues = new StdValueCollection(this);
	}

	/**
	 * Builds a native callback from stateChangedCallback, this descriptor and the listener,
	 * registers it for target, then frees the local callback in finally whether or not
	 * registration succeeded.
	 */
	public void addValueChangeListener(NObject target, ChangeListener valueChange) {
		HNCallback action;
		action = NTypes.createCallback(stateChangedCallback, this, valueChange);
		try {
			NResult.check(NPropertyDescriptorAddValueChanged(getHandle(), NObject.toHandle(target), action));
		} finally {
			NTypes.free(action);
		}
	}

	/**
	 * NResult.check throws on a failing code before the boolean is read, so a returned false
	 * always comes from a successful native call.
	 */
	public final boolean canResetValue(NObject target) {
		BooleanByReference ptr = new BooleanByReference();
		NResult.check(NPropertyDescriptorCanResetValue(getHandle(), NObject.toHandle(target), ptr));
		return ptr.getValue();
	}

	/**
	 * The nested finally blocks split ownership: the outer unrefs the raw handle only if wrapping
	 * into NValue failed, and the inner disposes the wrapper after NValue.toObject has produced
	 * the Java value.
	 */
	public final Object getDefaultValue() {
		HNObjectByReference ptr = new HNObjectByReference();
		NResult.check(NPropertyDescriptorGetDefaultValue(getHandle(), ptr));
		HNObject handle = ptr.getValue();
		try {
			NValue value = fromHandle(handle, NValue.class);
			handle = null;
			try {
				return NValue.toObject(value);
			} finally {
				if (value != null) {
					value.dispose();
				}
			}
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * The native string is converted to a Java String and then freed in finally, even when
	 * conversion throws.
	 */
	public final String getFormat() {
		HNStringByReference ptr = new HNStringByReference();
		NResult.check(NPropertyDescriptorGetFormat(getHandle(), ptr));
		HNString str = ptr.getValue();
		try {
			return NTypes.toString(str);
		} finally {
			NTypes.free(str);
		}
	}

	/**
	 * Same handle-to-NValue-to-Object path as getDefaultValue, applied to the maximum.
	 */
	public final Object getMaxValue() {
		HNObjectByReference ptr = new HNObjectByReference();
		NResult.check(NPropertyDescriptorGetMaxValue(getHandle(), ptr));
		HNObject handle = ptr.getValue();
		try {
			NValue value = fromHandle(handle, NValue.class);
			handle = null;
			try {
				return NValue.toObject(value);
			} finally {
				if (value != null) {
					value.dispose();
				}
			}
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Same path as getMaxValue, applied to the minimum.
	 */
	public final Object getMinValue() {
		HNObjectByReference ptr = new HNObjectByReference();
		NResult.check(NPropertyDescriptorGetMinValue(getHandle(), ptr));
		HNObject handle = ptr.getValue();
		try {
			NValue value = fromHandle(handle, NValue.class);
			handle = null;
			try {
				return NValue.toObject(value);
			} finally {
				if (value != null) {
					value.dispose();
				}
			}
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Same ownership handoff as nativeTypeOf, but for the type of this property.
	 */
	public final NType getPropertyType() {
		HNObjectByReference propertyType = new HNObjectByReference();
		NResult.check(NPropertyDescriptorGetPropertyType(getHandle(), propertyType));
		HNObject handle = propertyType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	public final StdValueCollection getStdValues() {
		return stdValues;
	}

	/**
	 * Reads the property from target and converts it with NValue.toObject; the NValue is disposed
	 * before the result reaches the caller.
	 */
	public final Object getValue(NObject target) {
		HNObjectByReference ptr = new HNObjectByReference();
		NResult.check(NPropertyDescriptorGetValueN(getHandle(), NObject.toHandle(target), ptr));
		HNObject handle = ptr.getValue();
		try {
			NValue value = fromHandle(handle, NValue.class);
			handle = null;
			try {
				return NValue.toObject(value);
			} finally {
				if (value != null) {
					value.dispose();
				}
			}
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Typed variant: a null NValue yields null without calling toClass; otherwise toClass converts
	 * to the requested class before disposal.
	 */
	public final <E> E getValue(NObject target, Class<E> type) {
		HNObjectByReference ptr = new HNObjectByReference();
		NResult.check(NPropertyDescriptorGetValueN(getHandle(), NObject.toHandle(target), ptr));
		HNObject handle = ptr.getValue();
		try {
			NValue value = fromHandle(handle, NValue.class);
			handle = null;
			try {
				return value != null ? value.toClass(type) : null;
			} finally {
				if (value != null) {
					value.dispose();
				}
			}
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Builds a new callback from the same stateChangedCallback, this and listener as
	 * addValueChangeListener does, passes it to the native remove, and frees it afterwards.
	 */
	public void removeValueChangeListener(NObject target, ChangeListener valueChange) {
		HNCallback action;
		action = NTypes.createCallback(stateChangedCallback, this, valueChange);
		try {
			NResult.check(NPropertyDescriptorRemoveValueChanged(getHandle(), NObject.toHandle(target), action));
		} finally {
			NTypes.free(action);
		}
	}

	public final void resetValue(NObject target) {
		NResult.check(NPropertyDescriptorResetValue(getHandle(), NObject.toHandle(target)));
	}

	/**
	 * Converts value through NValue.fromClass with the given class, sets it on target, and
	 * disposes the NValue even when the native call fails.
	 */
	public final <E> void setValue(NObject target, Class<E> type, E value) {
		NValue nvalue = NValue.fromClass(type, value);
		try {
			NResult.check(NPropertyDescriptorSetValueN(getHandle(), NObject.toHandle(target), NObject.toHandle(nvalue)));
		} finally {
			if (nvalue != null) {
				nvalue.dispose();
			}
		}
	}

	/**
	 * Untyped variant: NValue.fromObject picks the conversion from the runtime value.
	 */
	public final void setValue(NObject target, Object value) {
		NValue nvalue = NValue.fromObject(value);
		try {
			NResult.check(NPropertyDescriptorSetValueN(getHandle(), NObject.toHandle(target), NObject.toHandle(nvalue)));
		} finally {
			if (nvalue != null) {
				nvalue.dispose();
			}
		}
	}

	/**
	 * Reads go to the native count, single-item and bulk functions; change notifications,
	 * getAllNative and getObjectToCollection all throw UnsupportedOperationException.
	 */
	public static final class StdValueCollection extends NStructureReadOnlyCollection<Map.Entry<String, Object>, NNameValuePairData> {

		StdValueCollection(NPropertyDescriptor parent) {
			// Java has no class literal for Map.Entry<String, Object>, so the raw Map.Entry.class
			// is cast through Class; the cast is unchecked.
			super((Class<Map.Entry<String,Object>>)(Class)Map.Entry.class, NNameValuePairData.class, parent);
		}

		@Override
		protected int addCollectionChangedNative(HNObject parent, HNCallback action) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject parent, NStructureArray<Map.Entry<String, Object>, NNameValuePairData> array, int size) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject parent, PointerByReference elements, IntByReference count) {
			// Returns a native pointer and count for all standard values in one call; used because
			// supportsGetAllOut returns true.
			return NPropertyDescriptorGetStdValues(parent, elements, count);
		}

		@Override
		protected int getNative(HNObject parent, int index, NNameValuePairData current) {
			// Fills the caller's NNameValuePairData in place for the entry at index.
			return NPropertyDescriptorGetStdValue(parent, index, current);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject parent, HNCallback action) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject parent, IntByReference count) {
			return NPropertyDescriptorGetStdValueCount(parent, count);
		}

		@Override
		protected boolean supportsGetAllOut() {
			// Returning true routes bulk reads through getAllOutNative rather than getAllNative,
			// which throws here.
			return true;
		}

	}

}
