/*
 * Wraps native binary image records as a subclass of ANBinaryRecord and registers a factory that
 * builds a wrapper around a handle passed in, with ANType8Record.class listed alongside.
 * Subclasses in this package reach the handle-taking constructor directly.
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
 * Base class of the ANSI/NIST binary records that hold an image.
 */
public class ANImageBinaryRecord extends ANBinaryRecord {

	static {
		Native.register(ANImageBinaryRecord.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANImageBinaryRecordTypeOf(hType);
			}
		}, ANImageBinaryRecord.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new ANImageBinaryRecord(handle, false);
			}
		}, ANType8Record.class);
	}

	private static native int ANImageBinaryRecordTypeOf(HNObjectByReference typePointer);

	ANImageBinaryRecord(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANImageBinaryRecordTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			// fromHandle takes over the handle here. Clearing the local afterwards keeps the
			// finally block from releasing the handle the NType now holds, while a throw from
			// fromHandle leaves it set so that it is released.
			NType type = fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}
}
