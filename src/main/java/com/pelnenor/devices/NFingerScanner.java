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
 * Represents a finger scanner.
 */
public final class NFingerScanner extends NFScanner {

	static {
		// Binds this class's native methods to the devices library. This has to happen before
		// NTypeMap.add, because the typeOf callback registered there calls NFingerScannerTypeOf.
		Native.register(NFingerScanner.class, NDevices.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference hType) {
				return NFingerScannerTypeOf(hType);
			}
		}, NFingerScanner.class, new FromHandle() {

			public NObject fromHandle(HNObject handle) {
				// The handle is passed with claimHandle set to false; NObject.fromHandle, which
				// calls this, then claims it.
				return new NFingerScanner(handle, false);
			}
		});
	}

	/**
	 * Internal use only.
	 * 
	 * @param handle
	 * @param claimHandle Specifies if the wrapper owns the handle, releasing it on dispose.
	 */
	private NFingerScanner(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	private static native int NFingerScannerTypeOf(HNObjectByReference hType);

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		// A failing native status makes NResult.check throw before the out handle is read.
		NResult.check(NFingerScannerTypeOf(hType));
		HNObject value = hType.getValue();
		NType type;
		try {
			type = fromHandle(value, true, true, NType.class);
		} catch (Throwable e) {
			// The handle is released only if wrapping it failed
			unref(value);
			throw e;
		}
		unref(null);
		return type;
	}

}
