/*
 * Wraps a native camera handle: each public method passes getHandle() to a JNA-bound native
 * function, checks the status code with NResult.check, and turns the output references into Java
 * values or wrapped objects. Still-capture events come from the native side through one shared
 * static callback, which rebuilds the camera, image, error and metadata from handles and forwards
 * them to the listener bound by addStillCaptureListener. Methods that receive a new object handle
 * wrap it and release the raw handle if wrapping throws.
 */
package com.pelnenor.devices;

import android.graphics.RectF;

import com.pelnenor.devices.event.NCameraStillCaptureListener;
import com.pelnenor.devices.event.NCameraStillCapturedEvent;
import com.pelnenor.geometry.jna.NRectFData;
import com.pelnenor.images.NImage;
import com.pelnenor.io.NStream;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.NValue;
import com.pelnenor.media.NVideoFormat;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

public final class NCamera extends NCaptureDevice {

	/**
	 * Native signature of the still-captured event: camera, image, error and metadata handles,
	 * plus the data pointer that carries the registered listener and target.
	 */
	private interface NCameraStillCapturedCallback extends NCallback {
		int invoke(HNObject hCapDevice, HNObject hImage, HNObject hError, HNObject hMetadata, Pointer data);
	}

	/**
	 * One instance serves every camera and listener; per-registration state arrives only through
	 * the data pointer, which is resolved back to the CallbackParam that NTypes.createCallback
	 * built.
	 */
	private static final NCameraStillCapturedCallback stillCapturedCallback = new NCameraStillCapturedCallback() {

		@Override
		public int invoke(HNObject hCapDevice, HNObject hImage, HNObject hError, HNObject hMetadata, Pointer data) {
			try {
				NTypes.CallbackParam param = (NTypes.CallbackParam) NTypes.getObjectFromPointer(data);
				NStream image = NObject.fromHandle(hImage, false, false, NStream.class);
				NValue error = NObject.fromHandle(hError, false, false, NValue.class);
				NPropertyBag metadata = NObject.fromHandle(hMetadata, false, false, NPropertyBag.class);
				// The image stream is disposed as soon as the listener returns, even if it throws,
				// so a listener has to finish with the stream before returning.
				try {
					((NCameraStillCaptureListener) param.getListener()).stillCaptured(new NCameraStillCapturedEvent(param.getTarget(hCapDevice, NCamera.class), image, NValue.toObject(error), metadata));
				} finally {
					image.dispose();
				}
				// Zero reports success to the native caller; any Throwable, including one from the
				// listener, is stored through NResult.setLastError and its result is returned
				// instead of the exception crossing the native boundary.
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	/**
	 * Pairs a frame with the timestamp and duration from getFrameWithTimeStamp; both longs are
	 * already converted through NTypes.toDuration, and only NCamera can construct it.
	 */
	public static final class CaptureResult {
		private long timeStamp;

		private long duration;

		private NImage image;

		private CaptureResult(NImage image, long timeStamp, long duration) {
			this.image = image;
			this.timeStamp = timeStamp;
			this.duration = duration;
		}

		public long getDuration() {
			return duration;
		}

		public NImage getImage() {
			return image;
		}

		public long getTimeStamp() {
			return timeStamp;
		}
	}

	static {
		// Binds this class's native methods to the devices library, then registers the camera type
		// with a factory that wraps handles as NCamera, and the still-captured callback type with
		// the shared callback.
		Native.register(NCamera.class, NDevices.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference phType) {
				return NCameraTypeOf(phType);
			}
		}, NCamera.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NCamera(handle, false);
			}
		}, NImage.class, NCameraStatus.class);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference phType) {
				return NCameraStillCapturedCallbackTypeOf(phType);
			}
		}, NCameraStillCaptureListener.class, stillCapturedCallback);
	}

	private static native int NCameraTypeOf(HNObjectByReference phType);

	private static native int NCameraStillCapturedCallbackTypeOf(HNObjectByReference phType);

	private static native int NCameraAddStillCaptured(HNObject hCamera, HNCallback pValue);

	private static native int NCameraCaptureStill(HNObject hCamera, IntByReference pValue);

	private static native int NCameraFocus(HNObject hCamera, IntByReference pValue);

	private static native int NCameraGetCurrentStillFormat(HNObject hCamera, HNObjectByReference phFormat);

	private static native int NCameraGetFocusRegion(HNObject hCamera, NRectFData pValue, BooleanByReference pbIgnoreDepthData);

	private static native int NCameraGetFrame(HNObject hCamera, HNObjectByReference phValue);

	private static native int NCameraGetFrameEx(HNObject hCamera, LongByReference pTimeStamp, LongByReference pDuration, HNObjectByReference phValue);

	private static native int NCameraGetStillFormats(HNObject hCamera, PointerByReference pValue, IntByReference pCount);

	private static native int NCameraIsFocusRegionSupported(HNObject hCamera, BooleanByReference pbSupported);

	private static native int NCameraIsFocusSupported(HNObject hCamera, BooleanByReference pbSupported);

	private static native int NCameraIsStillCaptureSupported(HNObject hCamera, BooleanByReference pbSupported);

	private static native int NCameraRemoveStillCaptured(HNObject hCamera, HNCallback pValue);

	private static native int NCameraResetFocus(HNObject hCamera);

	private static native int NCameraSetCurrentStillFormat(HNObject hCamera, HNObject hFormat);

	private static native int NCameraSetFocusRegion(HNObject hCamera, NRectFData pValue);

	/**
	 * Fetches the native type of the still-captured callback; if wrapping the returned handle
	 * throws, that handle is released before the error is rethrown.
	 */
	public static NType nCameraStillCapturedCallbackNativeTypeOf() {
		final HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NCameraStillCapturedCallbackTypeOf(phType));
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

	public static NType nativeTypeOf() {
		final HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NCameraTypeOf(phType));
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

	private NCamera(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Wraps the listener, with this camera as target, in a temporary HNCallback around the shared
	 * static callback; the wrapper is freed in the finally block whether or not registration
	 * succeeds.
	 */
	public final void addStillCaptureListener(NCameraStillCaptureListener listener) {
		HNCallback callback = NTypes.createCallback(stillCapturedCallback, this, listener);
		try {
			NResult.check(NCameraAddStillCaptured(getHandle(), callback));
		} finally {
			NTypes.free(callback);
		}
	}

	/**
	 * A failing native call throws from NResult.check before the status is read, so a returned
	 * status always comes from a successful call.
	 */
	public final NCameraStatus captureStill() {
		final IntByReference pValue = new IntByReference();
		NResult.check(NCameraCaptureStill(getHandle(), pValue));
		return NCameraStatus.get(pValue.getValue());
	}

	public final NCameraStatus focus() {
		final IntByReference pValue = new IntByReference();
		NResult.check(NCameraFocus(getHandle(), pValue));
		return NCameraStatus.get(pValue.getValue());
	}

	public NVideoFormat getCurrentStillFormat() {
		final HNObjectByReference phFormat = new HNObjectByReference();
		NResult.check(NCameraGetCurrentStillFormat(getHandle(), phFormat));
		HNObject handle = phFormat.getValue();
		NVideoFormat format;
		try {
			format = fromHandle(handle, NVideoFormat.class);
		} catch (Throwable th) {
			unref(handle);
			throw th;
		}
		unref(null);
		return format;
	}

	/**
	 * The temporary NRectFData is disposed in every case; the RectF is taken from it before the
	 * finally block runs, and it is returned only when the native boolean output is true,
	 * otherwise null.
	 */
	public final RectF getFocusRegion() {
		NRectFData pValue = new NRectFData();
		try {
			BooleanByReference pbIgnoreDepthData = new BooleanByReference();
			NResult.check(NCameraGetFocusRegion(getHandle(), pValue, pbIgnoreDepthData));
			return pbIgnoreDepthData.getValue() ? pValue.getObject() : null;
		} finally {
			pValue.dispose();
		}
	}

	public final NImage getFrame() {
		HNObjectByReference phValue = new HNObjectByReference();
		NResult.check(NCameraGetFrame(getHandle(), phValue));
		final HNObject handle = phValue.getValue();
		NImage image;
		try {
			image = fromHandle(handle, NImage.class);
		} catch (Throwable th) {
			unref(handle);
			throw th;
		}
		unref(null);
		return image;
	}

	public final CaptureResult getFrameWithTimeStamp() {
		HNObjectByReference phValue = new HNObjectByReference();
		LongByReference pTimeStamp = new LongByReference();
		LongByReference pDuration = new LongByReference();
		NResult.check(NCameraGetFrameEx(getHandle(), pTimeStamp, pDuration, phValue));
		HNObject handle = phValue.getValue();
		CaptureResult result;
		try {
			NImage image = fromHandle(handle, NImage.class);
			// The image now owns the handle
			handle = null;
			// If toDuration or the constructor throws here, handle is already null, so the catch
			// passes null to unref rather than the handle the image now holds.
			result = new CaptureResult(image, NTypes.toDuration(pTimeStamp.getValue()), NTypes.toDuration(pDuration.getValue()));
		} catch (Throwable th) {
			unref(handle);
			throw th;
		}
		unref(null);
		return result;
	}

	public NVideoFormat[] getStillFormats() {
		PointerByReference pValue = new PointerByReference();
		IntByReference pCount = new IntByReference();
		NResult.check(NCameraGetStillFormats(getHandle(), pValue, pCount));
		final int count = pCount.getValue();
		final Pointer handles = pValue.getValue();
		NObjectArray<NVideoFormat> array = null;
		try {
			// If the NObjectArray constructor throws, array stays null and unrefArray releases the
			// raw handles; once it exists, disposing the array takes over cleanup after
			// getObjectArray has produced the result.
			array = new NObjectArray<>(NVideoFormat.class, handles, count);
			return array.getObjectArray();
		} finally {
			if (array == null) {
				unrefArray(handles, count);
			} else {
				array.dispose();
			}
		}
	}

	public final boolean isFocusRegionSupported() {
		BooleanByReference pbSupported = new BooleanByReference();
		NResult.check(NCameraIsFocusRegionSupported(getHandle(), pbSupported));
		return pbSupported.getValue();
	}

	public final boolean isFocusSupported() {
		BooleanByReference pbSupported = new BooleanByReference();
		NResult.check(NCameraIsFocusSupported(getHandle(), pbSupported));
		return pbSupported.getValue();
	}

	public final boolean isStillCaptureSupported() {
		BooleanByReference pbSupported = new BooleanByReference();
		NResult.check(NCameraIsStillCaptureSupported(getHandle(), pbSupported));
		return pbSupported.getValue();
	}

	public final void removeStillCaptureListener(NCameraStillCaptureListener listener) {
		// Builds a new wrapper from the same shared callback, this camera and the listener,
		// mirroring addStillCaptureListener so the native side is given the same pairing to
		// remove.
		HNCallback callback = NTypes.createCallback(stillCapturedCallback, this, listener);
		try {
			NResult.check(NCameraRemoveStillCaptured(getHandle(), callback));
		} finally {
			NTypes.free(callback);
		}
	}

	public final void resetFocus() {
		NResult.check(NCameraResetFocus(getHandle()));
	}

	public void setCurrentStillFormat(NVideoFormat format) {
		NResult.check(NCameraSetCurrentStillFormat(getHandle(), toHandle(format)));
	}

	public final void setFocusRegion(RectF rect) {
		// A null rect is passed on as a null pointer to the native setter; otherwise the rect is
		// copied into a temporary NRectFData that is disposed after the call, even if it fails.
		if (rect == null) {
			NResult.check(NCameraSetFocusRegion(getHandle(), null));
		} else {
			NRectFData value = new NRectFData();
			try {
				value.setObject(rect);
				NResult.check(NCameraSetFocusRegion(getHandle(), value));
			} finally {
				value.dispose();
			}
		}
	}
}
