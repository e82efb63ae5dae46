/*
 * Base wrapper for native capture devices; its static block registers a factory with NTypeMap that
 * builds an NCaptureDevice from a handle, listing NCamera, NMicrophone and NMediaSource with it.
 * Each method passes getHandle() to a native function, checks the status through NResult.check,
 * and converts outputs: integer codes through enum lookups, object handles through fromHandle, and
 * handle arrays through NObjectArray. Changes in capturing state reach listeners through the
 * state-changed callback that NDevice shares.
 */
package com.pelnenor.devices;

import com.pelnenor.event.ChangeListener;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NMediaSource;
import com.pelnenor.media.NMediaType;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public class NCaptureDevice extends NDevice {

	static {
		Native.register(NCaptureDevice.class, NDevices.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference phType) {
				return NCaptureDeviceTypeOf(phType);
			}
		}, NCaptureDevice.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NCaptureDevice(handle, false);
			}
		}, NCamera.class, NMicrophone.class, NMediaSource.class);
	}

	private static native int NCaptureDeviceTypeOf(HNObjectByReference phType);

	private static native int NCaptureDeviceAddIsCapturingChanged(HNObject hDevice, HNCallback pStateChanged);

	private static native int NCaptureDeviceGetCurrentFormat(HNObject hDevice, HNObjectByReference phFormat);

	private static native int NCaptureDeviceGetFormats(HNObject hDevice, PointerByReference pFormats, IntByReference pCount);

	private static native int NCaptureDeviceGetMediaType(HNObject hDevice, IntByReference pMediaType);

	private static native int NCaptureDeviceIsCapturing(HNObject hDevice, BooleanByReference pbCapturing);

	private static native int NCaptureDeviceRemoveIsCapturingChanged(HNObject hDevice, HNCallback pStateChanged);

	private static native int NCaptureDeviceSetCurrentFormat(HNObject hDevice, HNObject hFormat);

	private static native int NCaptureDeviceStartCapturing(HNObject hDevice);

	private static native int NCaptureDeviceStopCapturing(HNObject hDevice);

	public static NType nativeTypeOf() {
		final HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NCaptureDeviceTypeOf(phType));
		final HNObject handle = phType.getValue();
		NType type;
		try {
			type = fromHandle(handle, true, true, NType.class);
		} catch (Throwable th) {
			unref(handle);
			throw th;
		}
		unref(null);
		return type;
	}

	/**
	 * Package-private, so only types in this package, such as NCamera and the registered factory,
	 * construct wrappers; claimHandle is forwarded to NDevice unchanged.
	 */
	NCaptureDevice(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Uses NDevice's shared state-changed callback with this device as target; the temporary
	 * HNCallback wrapper is freed whether or not registration succeeds.
	 */
	public final void addCapturingChangedListener(ChangeListener stateChangedCallback) {
		HNCallback callback = NTypes.createCallback(NDevice.stateChangedCallback, this, stateChangedCallback);
		try {
			NResult.check(NCaptureDeviceAddIsCapturingChanged(getHandle(), callback));
		} finally {
			NTypes.free(callback);
		}
	}

	/**
	 * Wraps the returned format handle; if wrapping throws, the raw handle is released before the
	 * error is rethrown.
	 */
	public NMediaFormat getCurrentFormat() {
		HNObjectByReference phFormat = new HNObjectByReference();
		NResult.check(NCaptureDeviceGetCurrentFormat(getHandle(), phFormat));
		HNObject handle = phFormat.getValue();
		NMediaFormat format;
		try {
			format = fromHandle(handle, NMediaFormat.class);
		} catch (Throwable th) {
			unref(handle);
			throw th;
		}
		unref(null);
		return format;
	}

	public NMediaFormat[] getFormats() {
		PointerByReference pFormats = new PointerByReference();
		IntByReference pCount = new IntByReference();
		NResult.check(NCaptureDeviceGetFormats(getHandle(), pFormats, pCount));
		final int count = pCount.getValue();
		final Pointer handles = pFormats.getValue();
		NObjectArray<NMediaFormat> array = null;
		try {
			// Same ownership rule as NCamera.getStillFormats: unrefArray frees the raw handles
			// only when the array wrapper was never built, otherwise the wrapper is disposed after
			// the result array is taken.
			array = new NObjectArray<>(NMediaFormat.class, handles, count);
			return array.getObjectArray();
		} finally {
			if (array == null) {
				unrefArray(handles, count);
			} else {
				array.dispose();
			}
		}
	}

	/**
	 * Converts the native integer code through NMediaType.get once the call has been checked.
	 */
	public final NMediaType getMediaType() {
		IntByReference pMediaType = new IntByReference();
		NResult.check(NCaptureDeviceGetMediaType(getHandle(), pMediaType));
		return NMediaType.get(pMediaType.getValue());
	}

	public final boolean isCapturing() {
		BooleanByReference pbCapturing = new BooleanByReference();
		NResult.check(NCaptureDeviceIsCapturing(getHandle(), pbCapturing));
		return pbCapturing.getValue();
	}

	/**
	 * Rebuilds the wrapper from the same shared callback, device and listener used when adding, so
	 * the native side is given the matching registration to remove.
	 */
	public final void removeCapturingChangedListener(ChangeListener stateChangedCallback) {
		HNCallback callback = NTypes.createCallback(NDevice.stateChangedCallback, this, stateChangedCallback);
		try {
			NResult.check(NCaptureDeviceRemoveIsCapturingChanged(getHandle(), callback));
		} finally {
			NTypes.free(callback);
		}
	}

	public void setCurrentFormat(NMediaFormat format) {
		NResult.check(NCaptureDeviceSetCurrentFormat(getHandle(), toHandle(format)));
	}

	/**
	 * Forwards to the native device; a reported failure surfaces as an exception from
	 * NResult.check.
	 */
	public final void startCapturing() {
		NResult.check(NCaptureDeviceStartCapturing(getHandle()));
	}

	public final void stopCapturing() {
		NResult.check(NCaptureDeviceStopCapturing(getHandle()));
	}
}
