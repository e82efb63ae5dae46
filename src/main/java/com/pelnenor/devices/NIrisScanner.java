/*
 * Wraps the native iris scanner type. When the class loads, it binds the native functions to the
 * devices library and registers a handle factory with NTypeMap. getSupportedPositions copies a
 * native array of eye positions into Java enums and releases the native memory on every path.
 */
package com.pelnenor.devices;

import com.pelnenor.biometrics.NEPosition;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NEnumArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * An iris scanner.
 */
public final class NIrisScanner extends NBiometricDevice {

	static {
		Native.register(NIrisScanner.class, NDevices.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NIrisScannerTypeOf(hType);
			}
		}, NIrisScanner.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NIrisScanner(handle, false);
			}
		}, NEPosition.class);
	}

	private static native int NIrisScannerTypeOf(HNObjectByReference typePointer);
	/**
	 * Fills values with a native array and count with its length; this class releases that memory
	 * itself, through the NEnumArray or NCore.free.
	 */
	private static native int NIrisScannerGetSupportedPositions(HNObject device, PointerByReference values, IntByReference count);

	private NIrisScanner(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NIrisScannerTypeOf(hType));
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
	 * Gets the eye positions the scanner can capture, or null when it does not tell.
	 */
	public NEPosition[] getSupportedPositions() {
		PointerByReference values = new PointerByReference();
		IntByReference count = new IntByReference();
		NResult.check(NIrisScannerGetSupportedPositions(getHandle(), values, count));
		Pointer pointer = values.getValue();
		// Nothing was allocated, so returning here leaves nothing to free.
		if (pointer == null) return null;
		try {
			NEnumArray<NEPosition> array = new NEnumArray<NEPosition>(NEPosition.class, pointer, count.getValue(), true);
			// After the NEnumArray is built it is in charge of the memory and is disposed below,
			// so pointer is cleared to keep the outer finally from freeing it again; if the
			// constructor throws, pointer is still set and NCore.free releases it.
			pointer = null;
			try {
				// The returned Java array is used after dispose runs, so it must not depend on the
				// native memory.
				return array.getObjectArray();
			} finally {
				array.dispose();
			}
		} finally {
			NCore.free(pointer);
		}
	}
}
