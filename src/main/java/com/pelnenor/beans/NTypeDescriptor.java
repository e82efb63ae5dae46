/*
 * Static helpers that ask the native type descriptor for a type's default property name and for
 * its event, method and property descriptors, either from an object instance or from an NType.
 * Each method calls a bound native function, checks its result with NResult.check, then converts
 * the returned string or handle array into Java. Arrays arrive as a pointer plus a count and are
 * wrapped in NObjectArray, which takes over the handles; the Java array is built before the
 * wrapper is disposed. If wrapping fails, the pointer and count go to NObject.unrefArray instead.
 * The class has no instance members; its static initializer binds the natives and registers the
 * type.
 */
package com.pelnenor.beans;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public final class NTypeDescriptor {

	static {
		// Binds the private static natives by method name; they cannot be called before this runs.
		Native.register(NTypeDescriptor.class, NCore.NATIVE_LIBRARY);
		// Unlike NPropertyDescriptor, no handle factory is registered here;
		// NMemberDescriptor.class is passed alongside this class.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeRef) {
				return NTypeDescriptorTypeOf(typeRef);
			}

		}, NTypeDescriptor.class, NMemberDescriptor.class);
	}

	private static native int NTypeDescriptorGetDefaultPropertyName(HNObject handle, HNStringByReference memberName);

	private static native int NTypeDescriptorGetDefaultPropertyNameForType(HNObject type, HNStringByReference memberName);

	private static native int NTypeDescriptorGetEvents(HNObject handle, PointerByReference descriptors, IntByReference count);

	private static native int NTypeDescriptorGetEventsForType(HNObject type, PointerByReference descriptors, IntByReference count);

	private static native int NTypeDescriptorGetMethods(HNObject handle, PointerByReference descriptors, IntByReference count);

	private static native int NTypeDescriptorGetMethodsForType(HNObject type, PointerByReference descriptors, IntByReference count);

	private static native int NTypeDescriptorGetProperties(HNObject handle, PointerByReference descriptors, IntByReference count);

	private static native int NTypeDescriptorGetPropertiesForType(HNObject type, PointerByReference descriptors, IntByReference count);

	private static native int NTypeDescriptorTypeOf(HNObjectByReference type);

	/**
	 * The NObject is turned into its handle for the native call; the returned native string is
	 * freed in finally even when conversion throws.
	 */
	public static String getDefaultPropertyName(NObject handle) {
		HNStringByReference ptr = new HNStringByReference();
		NResult.check(NTypeDescriptorGetDefaultPropertyName(NObject.toHandle(handle), ptr));
		HNString str = ptr.getValue();
		try {
			return NTypes.toString(str);
		} finally {
			NTypes.free(str);
		}
	}

	/**
	 * Same as the instance overload but queries by NType through the ForType native function.
	 */
	public static String getDefaultPropertyName(NType type) {
		HNStringByReference ptr = new HNStringByReference();
		NResult.check(NTypeDescriptorGetDefaultPropertyNameForType(NObject.toHandle(type), ptr));
		HNString str = ptr.getValue();
		try {
			return NTypes.toString(str);
		} finally {
			NTypes.free(str);
		}
	}

	/**
	 * Once NObjectArray wraps the pointer, values and size are reset to null and 0, so the outer
	 * finally passes a real pointer and count to unrefArray only if wrapping threw. The wrapper is
	 * then disposed after getObjectArray, even if that throws.
	 */
	public static NEventDescriptor[] getEvents(NObject handle) {
		PointerByReference valuesRef = new PointerByReference();
		IntByReference count = new IntByReference();
		NResult.check(NTypeDescriptorGetEvents(NObject.toHandle(handle), valuesRef, count));
		Pointer values = valuesRef.getValue();
		int size = count.getValue();
		try {
			NObjectArray<NEventDescriptor> array = new NObjectArray<NEventDescriptor>(NEventDescriptor.class, values, size);
			values = null;
			size = 0;
			try {
				return array.getObjectArray();
			} finally {
				array.dispose();
			}
		} finally {
			NObject.unrefArray(values, size);
		}
	}

	/**
	 * Same pointer-and-count handoff as the instance overload, using the ForType native function
	 * on an NType.
	 */
	public static NEventDescriptor[] getEvents(NType type) {
		PointerByReference valuesRef = new PointerByReference();
		IntByReference count = new IntByReference();
		NResult.check(NTypeDescriptorGetEventsForType(NObject.toHandle(type), valuesRef, count));
		Pointer values = valuesRef.getValue();
		int size = count.getValue();
		try {
			NObjectArray<NEventDescriptor> array = new NObjectArray<NEventDescriptor>(NEventDescriptor.class, values, size);
			values = null;
			size = 0;
			try {
				return array.getObjectArray();
			} finally {
				array.dispose();
			}
		} finally {
			NObject.unrefArray(values, size);
		}
	}

	/**
	 * Same handoff as getEvents, producing method descriptors for the object's type.
	 */
	public static NMethodDescriptor[] getMethods(NObject handle) {
		PointerByReference valuesRef = new PointerByReference();
		IntByReference count = new IntByReference();
		NResult.check(NTypeDescriptorGetMethods(NObject.toHandle(handle), valuesRef, count));
		Pointer values = valuesRef.getValue();
		int size = count.getValue();
		try {
			NObjectArray<NMethodDescriptor> array = new NObjectArray<NMethodDescriptor>(NMethodDescriptor.class, values, size);
			values = null;
			size = 0;
			try {
				return array.getObjectArray();
			} finally {
				array.dispose();
			}
		} finally {
			NObject.unrefArray(values, size);
		}
	}

	/**
	 * ForType variant of getMethods, queried by NType.
	 */
	public static NMethodDescriptor[] getMethods(NType type) {
		PointerByReference valuesRef = new PointerByReference();
		IntByReference count = new IntByReference();
		NResult.check(NTypeDescriptorGetMethodsForType(NObject.toHandle(type), valuesRef, count));
		Pointer values = valuesRef.getValue();
		int size = count.getValue();
		try {
			NObjectArray<NMethodDescriptor> array = new NObjectArray<NMethodDescriptor>(NMethodDescriptor.class, values, size);
			values = null;
			size = 0;
			try {
				return array.getObjectArray();
			} finally {
				array.dispose();
			}
		} finally {
			NObject.unrefArray(values, size);
		}
	}

	/**
	 * Same handoff as getEvents; the resulting descriptors are NPropertyDescriptor objects.
	 */
	public static NPropertyDescriptor[] getProperties(NObject handle) {
		PointerByReference valuesRef = new PointerByReference();
		IntByReference count = new IntByReference();
		NResult.check(NTypeDescriptorGetProperties(NObject.toHandle(handle), valuesRef, count));
		Pointer values = valuesRef.getValue();
		int size = count.getValue();
		try {
			NObjectArray<NPropertyDescriptor> array = new NObjectArray<NPropertyDescriptor>(NPropertyDescriptor.class, values, size);
			values = null;
			size = 0;
			try {
				return array.getObjectArray();
			} finally {
				array.dispose();
			}
		} finally {
			NObject.unrefArray(values, size);
		}
	}

	/**
	 * ForType variant of getProperties, queried by NType.
	 */
	public static NPropertyDescriptor[] getProperties(NType type) {
		PointerByReference valuesRef = new PointerByReference();
		IntByReference count = new IntByReference();
		NResult.check(NTypeDescriptorGetPropertiesForType(NObject.toHandle(type), valuesRef, count));
		Pointer values = valuesRef.getValue();
		int size = count.getValue();
		try {
			NObjectArray<NPropertyDescriptor> array = new NObjectArray<NPropertyDescriptor>(NPropertyDescriptor.class, values, size);
			values = null;
			size = 0;
			try {
				return array.getObjectArray();
			} finally {
				array.dispose();
			}
		} finally {
			NObject.unrefArray(values, size);
		}
	}

	/**
	 * Wraps the type handle as an NType; handle is cleared after wrapping, so unref in finally
	 * receives it only if wrapping threw.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference ptr = new HNObjectByReference();
		NResult.check(NTypeDescriptorTypeOf(ptr));
		HNObject handle = ptr.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

}
