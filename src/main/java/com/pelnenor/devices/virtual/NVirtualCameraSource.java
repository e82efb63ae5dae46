/*
 * Wraps a native virtual camera object. The static block binds this class's native methods and
 * registers its native type, together with a factory that wraps handles of that type. Connect
 * creates an instance from a device manager, getCamera returns the camera it provides, and
 * pushSample feeds it either an image or a file name, together with a timestamp and a
 * timestamps-per-second value. Every native call returns a status code, and NResult.check is
 * called on that code before any output parameter is read.
 */
package com.pelnenor.devices.virtual;

import com.pelnenor.devices.NCamera;
import com.pelnenor.devices.NDeviceManager;
import com.pelnenor.devices.NDevices;
import com.pelnenor.images.NImage;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

public class NVirtualCameraSource extends NObject {

	static {
		Native.register(NVirtualCameraSource.class, NDevices.NATIVE_LIBRARY);
		// Handles whose native type matches are wrapped by the factory below. The factory passes
		// claimHandle false to the private constructor.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return NVirtualCameraSourceTypeOf(pType);
			}
		}, NVirtualCameraSource.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NVirtualCameraSource(handle, false);
			}
		});
	}

	private static native int NVirtualCameraSourceConnect(HNObject nmi, HNObjectByReference ppValue);

	public static NVirtualCameraSource Connect(NDeviceManager nmi) {
		HNObjectByReference ppValue = new HNObjectByReference();
		// The manager is passed as its native handle, and the new native object comes back through
		// ppValue.
		int result = NVirtualCameraSourceConnect(NObject.toHandle(nmi), ppValue);
		NResult.check(result);
		HNObject handle = ppValue.getValue();
		try {
			NVirtualCameraSource value = NObject.fromHandle(handle, NVirtualCameraSource.class);
			// Clearing handle after a successful wrap means the finally block passes null, so the
			// reference now belongs to the returned object. If fromHandle throws, the raw handle
			// is released instead.
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	private static native int NVirtualCameraSourceGetCamera(HNObject handle, HNObjectByReference ppCamera);

	private static native int NVirtualCameraSourceTypeOf(HNObjectByReference ppType);

	public static NType nativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		int result = NVirtualCameraSourceTypeOf(ppType);
		NResult.check(result);
		HNObject handle = ppType.getValue();
		try {
			// This uses the same ownership pattern as Connect, but with the fromHandle overload
			// that takes two extra flags. These flags are used for every NType lookup.
			NType value = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	private static native int NVirtualCameraSourcePushFileSample(HNObject hHandle, HNString hFileName, long imageTimestamp, long timestampsPerSecond, IntByReference pResult);

	private static native int NVirtualCameraSourcePushSample(HNObject hHandle, HNObject hImage, long imageTimestamp, long timestampsPerSecond, IntByReference pResult);

	private NVirtualCameraSource(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public NCamera getCamera() {
		HNObjectByReference ppCamera = new HNObjectByReference();
		int result = NVirtualCameraSourceGetCamera(getHandle(), ppCamera);
		NResult.check(result);
		HNObject handle = ppCamera.getValue();
		try {
			// The camera handle is wrapped as an NCamera, and it is released in the finally block
			// only if wrapping throws.
			NCamera value = NObject.fromHandle(handle, NCamera.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	public int pushSample(NImage image, long imageTimestamp, long timestampsPerSecond) {
		IntByReference pResult = new IntByReference();
		// The image is passed by handle along with both timing values. The int the native side
		// writes to pResult is returned after the status check.
		int result = NVirtualCameraSourcePushSample(getHandle(), NObject.toHandle(image), imageTimestamp, timestampsPerSecond, pResult);
		NResult.check(result);
		return pResult.getValue();
	}

	public int pushSample(String file, long imageTimestamp, long timestampsPerSecond) {
		IntByReference pResult = new IntByReference();
		// The Java file name is converted to a native string handle through NStringWrapper before
		// the call.
		NStringWrapper hFileName = new NStringWrapper(file);
		int result = NVirtualCameraSourcePushFileSample(getHandle(), hFileName.getHandle(), imageTimestamp, timestampsPerSecond, pResult);
		NResult.check(result);
		return pResult.getValue();
	}
}
