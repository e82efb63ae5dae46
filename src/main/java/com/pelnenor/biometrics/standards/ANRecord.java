/*
 * Base of every record wrapper. It registers itself with the type map without a factory, being
 * abstract, and lists the record, record-type and field classes with it. Concrete records chain to
 * the package-private constructor, and getRecordType asks the library for the record's type
 * through this record's handle and wraps the result as an ANRecordType.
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

/**
 * Base class of the records of an ANSI/NIST template.
 */
public abstract class ANRecord extends NObject {

	static {
		Native.register(ANRecord.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANRecordTypeOf(hType);
			}
		}, ANRecord.class, ANASCIIBinaryRecord.class, ANBinaryRecord.class, ANRecordType.class, ANField.class);
	}

	private static native int ANRecordTypeOf(HNObjectByReference typePointer);
	private static native int ANRecordGetRecordType(HNObject record, HNObjectByReference value);

	ANRecord(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANRecordTypeOf(hType));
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
	 * Gets the type of this record. Types are cached, so they can be compared with ==.
	 */
	public final ANRecordType getRecordType() {
		HNObjectByReference value = new HNObjectByReference();
		// getHandle supplies this record's native handle, and the library writes the type handle
		// into value.
		NResult.check(ANRecordGetRecordType(getHandle(), value));
		HNObject handle = value.getValue();
		try {
			// This uses the same ownership hand-off as nativeTypeOf: the local is cleared once the
			// ANRecordType holds the handle.
			ANRecordType type = fromHandle(handle, true, true, ANRecordType.class);
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}
}
