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
 * Represents a palm scanner.
 */
public final class NPalmScanner extends NFScanner {

	static {
		// Binds the native methods before NTypeMap.add, whose typeOf callback calls
		// NPalmScannerTypeOf.
		Native.register(NPalmScanner.class, NDevices.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference hType) {
				return NPalmScannerTypeOf(hType);
			}
		}, NPalmScanner.class, new FromHandle() {

			public NObject fromHandle(HNObject handle) {
				// claimHandle is false here; NObject.fromHandle, which calls this, claims the handle.
				return new NPalmScanner(handle, false);
			}
		});
	}

	/**
	 * Internal use only.
	 * 
	 * @param handle
	 * @param claimHandle Specifies if the wrapper owns the handle, releasing it on dispose.
	 */
	private NPalmScanner(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	private static native int NPalmScannerTypeOf(HNObjectByReference hType);

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		// A failing native status makes NResult.check throw before the out handle is read or
		// wrapped.
		NResult.check(NPalmScannerTypeOf(hType));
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
