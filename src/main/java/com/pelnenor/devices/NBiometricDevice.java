/*
 * Wraps a native biometric capture device handle. The static block binds the native functions and
 * registers this class with NTypeMap, along with a factory that wraps handles without claiming
 * them. nativeTypeOf fetches the native type object, and cancel forwards to the native cancel for
 * this device's handle.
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
 * A device that captures biometrics (finger, palm or iris scanner).
 */
public class NBiometricDevice extends NDevice {

	static {
		Native.register(NBiometricDevice.class, NDevices.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NBiometricDeviceTypeOf(hType);
			}
		}, NBiometricDevice.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NBiometricDevice(handle, false);
			}
		}, NFScanner.class, NIrisScanner.class);
	}

	private static native int NBiometricDeviceTypeOf(HNObjectByReference typePointer);
	private static native int NBiometricDeviceCancel(HNObject device);

	NBiometricDevice(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NBiometricDeviceTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			// After fromHandle has wrapped the handle, the local is set to null, so the finally
			// unref acts only on a handle left unwrapped when fromHandle threw.
			NType type = fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Cancels the capture in progress.
	 */
	public final void cancel() {
		NResult.check(NBiometricDeviceCancel(getHandle()));
	}
}
