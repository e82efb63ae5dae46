/*
 * Binds the friction ridge scanner's native type query to the devices library when the class
 * loads. It registers a factory with NTypeMap, so native handles of this type are wrapped as
 * NFScanner, and nativeTypeOf returns the native type descriptor.
 */
package com.pelnenor.devices;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * A friction ridge scanner: a finger or palm scanner.
 */
public class NFScanner extends NBiometricDevice {

	static {
		Native.register(NFScanner.class, NDevices.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NFScannerTypeOf(hType);
			}
		}, NFScanner.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// The factory passes false, so the wrapper does not claim the handle it is given.
				return new NFScanner(handle, false);
			}
		}, NFingerScanner.class, NPalmScanner.class);
	}

	private static native int NFScannerTypeOf(HNObjectByReference typePointer);

	NFScanner(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NFScannerTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			// Once the NType owns the reference, handle is nulled so the finally block does not
			// release it; if fromHandle throws, the reference is released there.
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}
}
