/*
 * Wraps a native parameter descriptor that can also be built from Java. The public constructor
 * runs create, which turns each Java argument into a temporary native wrapper and calls the native
 * create function. It then disposes the temporaries and gives the new handle to the private
 * constructor with claimHandle true. Handles met elsewhere are wrapped by the factory registered
 * in the static block with claimHandle false. getData returns the descriptor's data as a Java
 * object.
 */
package com.pelnenor.beans;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.NValue;
import com.pelnenor.util.jna.NNameValuePairData;
import com.sun.jna.Native;

import java.util.EnumSet;
import java.util.Map;

public final class NCustomParameterDescriptor extends NParameterDescriptor {

	static {
		Native.register(NCustomParameterDescriptor.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			
			@Override
			public int typeOf(HNObjectByReference reference) {
				return NCustomParameterDescriptorTypeOf(reference);
			}
		}, NCustomParameterDescriptor.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NCustomParameterDescriptor(handle, false);
			}
		});
	}

	private static native int NCustomParameterDescriptorCreate(HNString name,
		HNObject parameterType, int attributes, HNString description,
		HNObject defaultValue, HNObject minValue, HNObject maxValue,
		NStructureArray<Map.Entry<String, Object>, NNameValuePairData> options, int optionCount, HNObject extraData,
		HNObjectByReference ppDescriptor);

	private static native int NCustomParameterDescriptorTypeOf(HNObjectByReference pType);

	/**
	 * Throws NullPointerException for a null parameterType or attributes before anything is
	 * allocated; the remaining arguments go to their converters unchecked. Every temporary starts
	 * as null, so if a conversion throws partway, the finally block disposes only those already
	 * made, in reverse order of creation.
	 */
	private static HNObject create(String name, NType parameterType, EnumSet<NAttribute> attributes, String description,
			Object defaultValue, Object minValue, Object maxValue, Map.Entry<String, Object>[] options,
			Object extraData) {
		NStringWrapper nativeName = null;
		NStringWrapper nativeDescription = null;
		NValue nativeDefaultValue = null;
		NValue nativeMinValue = null;
		NValue nativeMaxValue = null;
		NStructureArray nativeOptions = null;
		NValue nativeExtraData = null;
		if (parameterType == null) {
			throw new NullPointerException("parameterType");
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		try {
			nativeName = new NStringWrapper(name);
			nativeDescription = new NStringWrapper(description);
			nativeDefaultValue = NValue.fromObject(defaultValue);
			nativeMinValue = NValue.fromObject(minValue);
			nativeMaxValue = NValue.fromObject(maxValue);
			// Map.Entry.class cannot be cast straight to a parameterized Class, so it goes through
			// the raw Class first; the resulting array also supplies the option count through
			// length().
			nativeOptions = new NStructureArray<>((Class<Map.Entry<String, Object>>) (Class) Map.Entry.class, NNameValuePairData.class, options);
			nativeExtraData = NValue.fromObject(extraData);
			HNObjectByReference ppDescriptor = new HNObjectByReference(); 
			// The attribute set is packed into one int by NTypes.getValue;
			// NDescriptor.getAttributes reads such an int back through NAttribute.getSet.
			NResult.check(NCustomParameterDescriptorCreate(nativeName.getHandle(), parameterType.getHandle(), NTypes.getValue(attributes), nativeDescription.getHandle(),
				toHandle(nativeDefaultValue), toHandle(nativeMinValue), toHandle(nativeMaxValue), nativeOptions, nativeOptions.length(), toHandle(nativeExtraData), ppDescriptor));
			// Only the temporary wrappers are disposed in finally; the new descriptor handle
			// returned here is passed on to the private constructor.
			return ppDescriptor.getValue();
		} finally {
			if (nativeExtraData != null) {
				nativeExtraData.dispose();
			}
			if (nativeOptions != null) {
				nativeOptions.dispose();
			}
			if (nativeMaxValue != null) {
				nativeMaxValue.dispose();
			}
			if (nativeMinValue != null) {
				nativeMinValue.dispose();
			}
			if (nativeDefaultValue != null) {
				nativeDefaultValue.dispose();
			}
			if (nativeDescription != null) {
				nativeDescription.dispose();
			}
			if (nativeName != null) {
				nativeName.dispose();
			}
		}
	}

	public NCustomParameterDescriptor(String name, NType parameterType, EnumSet<NAttribute> attributes, String description,
			Object defaultValue, Object minValue, Object maxValue, Map.Entry<String, Object>[] options,
			Object extraData) {
		// Passes claimHandle true for the freshly created handle, unlike the registered factory,
		// which wraps existing handles with false.
		this(create(name, parameterType, attributes, description, defaultValue, minValue, maxValue, options, extraData), true);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NCustomParameterDescriptorTypeOf(ref));
		HNObject handle = ref.getValue();
		try {
			NType type = NType.fromHandle(handle, true, true, NType.class);
			// the returned object now owns the handle
			handle = null;
			return type;
		} finally {
			// Null once the NType owns the handle; the handle itself reaches unref only if
			// NType.fromHandle threw.
			unref(handle);
		}
	}

	private static native int NCustomParameterDescriptorGetData(HNObject instance, HNObjectByReference ppData);

	/**
	 * Private because the class is final, so instances come only from the public constructor or
	 * the registered factory.
	 */
	private NCustomParameterDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * The handle is moved into an NValue, converted by NValue.toObject, and the NValue is disposed
	 * whether or not the conversion succeeds.
	 */
	public final Object getData() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NCustomParameterDescriptorGetData(getHandle(), ref));
		HNObject handle = ref.getValue();
		try {
			NValue value = NValue.fromHandle(handle, NValue.class);
			// The NValue owns the handle from here, so the outer finally passes null to unref.
			handle = null;
			try {
				return NValue.toObject(value);
			} finally {
				if (value != null) {
					value.dispose();
				}
			}
		} finally {
			unref(handle);
		}
	}
}
