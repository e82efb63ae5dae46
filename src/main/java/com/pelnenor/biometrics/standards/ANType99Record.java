/*
 * Wraps native type 99 records as a final subclass of ANASCIIBinaryRecord and registers a factory
 * that builds the wrapper around a given handle, with no further classes listed. nativeTypeOf
 * returns the native type of these records as an NType, which is a separate object from the
 * ANRecordType that ANRecordType.getType99 returns.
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
 * ANSI/NIST type 99 record (CBEFF biometric data record).
 */
public final class ANType99Record extends ANASCIIBinaryRecord {

	static {
		Native.register(ANType99Record.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANType99RecordTypeOf(hType);
			}
		}, ANType99Record.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new ANType99Record(handle, false);
			}
		});
	}

	private static native int ANType99RecordTypeOf(HNObjectByReference typePointer);

	private ANType99Record(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANType99RecordTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}
}
