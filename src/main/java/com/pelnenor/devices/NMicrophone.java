/*
 * Wraps a native microphone handle as a capture device and reads sound samples from it. The static
 * block registers the native methods with JNA and adds the class to NTypeMap with a type-of
 * callback, a factory and NSoundBuffer. Each getter calls a native function, checks its status
 * with NResult.check, and then wraps the handle it gets back with fromHandle. If wrapping throws,
 * the raw handle is passed to unref. The timestamped variant also converts two out-parameters and
 * bundles them into CaptureResult.
 */
package com.pelnenor.devices;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.sound.NSoundBuffer;
import com.sun.jna.Native;
import com.sun.jna.ptr.LongByReference;

public final class NMicrophone extends NCaptureDevice {

	/**
	 * Holds the results of one timestamped capture; its fields are set only by the private
	 * constructor and have no setters.
	 */
	public static final class CaptureResult {

		private NSoundBuffer soundBuffer;
		private long timeStamp;
		private long duration;

		private CaptureResult(NSoundBuffer soundBuffer, long timeStamp, long duration) {
			this.soundBuffer = soundBuffer;
			this.timeStamp = timeStamp;
			this.duration = duration;
		}

		public long getDuration() {
			return duration;
		}

		public NSoundBuffer getSoundBuffer() {
			return soundBuffer;
		}

		public long getTimeStamp() {
			return timeStamp;
		}

	}

	static {
		Native.register(NMicrophone.class, NDevices.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference hType) {
				return NMicrophoneTypeOf(hType);
			}
		}, NMicrophone.class, new FromHandle() {

			public NObject fromHandle(HNObject handle) {
				// With claimHandle false, NObject.fromHandle claims the handle afterwards.
				return new NMicrophone(handle, false);
			}
		}, NSoundBuffer.class);
	}

	/**
	 * Internal use only.
	 * 
	 * @param handle
	 * @param claimHandle
	 */
	private NMicrophone(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	private static native int NMicrophoneGetSoundSample(HNObject hMicrophone, HNObjectByReference hSoundSample);

	/**
	 * Fills the timestamp, duration and sound-sample handle through out-parameters and returns a
	 * status code.
	 */
	private static native int NMicrophoneGetSoundSampleEx(HNObject hMicrophone, LongByReference pTimeStamp,
			LongByReference pDuration, HNObjectByReference hSoundSample);

	private static native int NMicrophoneTypeOf(HNObjectByReference hType);

	public final NSoundBuffer getSoundSample() {
		HNObjectByReference hSoundSample = new HNObjectByReference();
		NResult.check(NMicrophoneGetSoundSample(getHandle(), hSoundSample));
		HNObject value = hSoundSample.getValue();
		NSoundBuffer soundBuffer;
		try {
			soundBuffer = fromHandle(value, NSoundBuffer.class);
		} catch (Throwable e) {
			// The handle is released only if wrapping it failed
			unref(value);
			throw e;
		}
		unref(null);
		return soundBuffer;
	}

	public final CaptureResult getSoundSampleWithTimeStamp() {
		HNObjectByReference hSoundSample = new HNObjectByReference();
		LongByReference pTimeStamp = new LongByReference();
		LongByReference pDuration = new LongByReference();
		// NResult.check runs before any out-parameter is read, so a failing status throws before a
		// zero handle or value is used.
		NResult.check(NMicrophoneGetSoundSampleEx(getHandle(), pTimeStamp, pDuration, hSoundSample));
		HNObject value = hSoundSample.getValue();
		CaptureResult result;
		try {
			NSoundBuffer soundBuffer = fromHandle(value, NSoundBuffer.class);
			// The sound buffer now owns the handle
			value = null;
			long timeStamp = pTimeStamp.getValue();
			long duration = pDuration.getValue();
			// Both raw values go through NTypes.toDuration, so getTimeStamp returns the converted
			// value, not the raw native number.
			result = new CaptureResult(soundBuffer, NTypes.toDuration(timeStamp), NTypes.toDuration(duration));
		} catch (Throwable e) {
			// After wrapping succeeds, value is null, so a failure in the later steps does not
			// pass the buffer-owned handle to unref.
			unref(value);
			throw e;
		}
		unref(null);
		return result;
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NMicrophoneTypeOf(hType));
		HNObject value = hType.getValue();
		NType type;
		try {
			type = fromHandle(value, true, true, NType.class);
		} catch (Throwable e) {
			unref(value);
			throw e;
		}
		unref(null);
		return type;
	}

}
