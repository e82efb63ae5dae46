/*
 * Wraps the native record type objects and registers a factory that builds each wrapper and also
 * adds it to a shared static list. nativeTypeOf returns the native type of record types
 * themselves, and getType99 fetches the type object of type 99 records from the library. Both hand
 * the returned handle to fromHandle and pass null to unref once wrapping succeeds.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

import java.util.ArrayList;
import java.util.List;

/**
 * Type of an ANSI/NIST record. Every type object is kept, so each native type has one
 * wrapper and types can be compared with ==.
 */
public final class ANRecordType extends NObject {

	/**
	 * Holds every wrapper made, so the weakly cached wrapper of a native type is never dropped and
	 * a later lookup of the same type gives the same object.
	 */
	private static final List<ANRecordType> instances = new ArrayList<ANRecordType>();

	static {
		Native.register(ANRecordType.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANRecordTypeTypeOf(hType);
			}
		}, ANRecordType.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				ANRecordType type = new ANRecordType(handle, false);
				// ArrayList is not thread-safe, so concurrent factory calls lock the list itself
				// before adding.
				synchronized (instances) {
					instances.add(type);
				}
				return type;
			}
		});
	}

	private static native int ANRecordTypeTypeOf(HNObjectByReference typePointer);
	private static native int ANRecordTypeGetType99(HNObjectByReference value);

	/**
	 * Private, so wrappers are made only by the factory above and every one ends up in instances.
	 */
	private ANRecordType(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANRecordTypeTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Gets the type of type 99 records.
	 */
	public static ANRecordType getType99() {
		HNObjectByReference value = new HNObjectByReference();
		// No record handle is needed; the library writes the type 99 type handle straight into
		// value.
		NResult.check(ANRecordTypeGetType99(value));
		HNObject handle = value.getValue();
		try {
			ANRecordType type = fromHandle(handle, true, true, ANRecordType.class);
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}
}
