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

public class ANBinaryRecord extends ANRecord {

// <editor-fold defaultstate="collapsed" desc="Unmanaged Code">

	static {
		Native.register(ANBinaryRecord.class, NBiometrics.NATIVE_LIBRARY);
		// Registers a factory so that native handles of this type are wrapped as ANBinaryRecord.
		// ANImageBinaryRecord and ANType7Record are passed in the same registration.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANBinaryRecordTypeOf(hType);
			}
		}, ANBinaryRecord.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// Passes false for claimHandle; NObject.fromHandle then claims the handle
				// for the wrapper.
				return new ANBinaryRecord(handle, false);
			}
		}, ANImageBinaryRecord.class, ANType7Record.class);
	}
	
	private native static int ANBinaryRecordTypeOf(HNObjectByReference ppType);

	public static NType nativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		NResult.check(ANBinaryRecordTypeOf(ppType));
		HNObject handle = ppType.getValue();
		try {
			// Once wrapped, the local is cleared so the finally block does not release the
			// reference the type now holds.
			NType type = fromHandle(handle, true, true, NType.class);
			// the returned type now owns the handle
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Used internally by native platform. User should not call this method.
	 * 
	 * @param handle Handle to native object.
	 */
	ANBinaryRecord(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

// </editor-fold>

}
