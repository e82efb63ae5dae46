/*
 * Wraps a native audio format object from the NMedia library. Bits per channel, channel count and
 * sample rate are exposed as getters and setters, and each one forwards to a single registered
 * native function on this object's handle. The static initializer binds the natives and registers
 * the class with NTypeMap, so native handles of this type can become NAudioFormat instances. Every
 * native call returns a result code that NResult.check turns into an exception before any
 * out-parameter is read. Static helpers return the native type descriptor and a text name for a
 * media subtype code.
 */
package com.pelnenor.media;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

/**
 * Provides audio format specific information, such as bits per sample, channels count and sample rate.
 */
public final class NAudioFormat extends NMediaFormat {

	/**
	 * Integer audio codes, kept as plain int constants rather than an enum. No code in this class
	 * reads them, so callers pass them as ints, for example to setMediaSubtype or
	 * mediaSubtypeToString.
	 */
	public static final int UNKNOWN = 0;
	public static final int PCM = 1;
	public static final int FLOAT = 3;
	public static final int DTS = 8;
	public static final int DRM = 9;
	public static final int MSP1 = 10;
	public static final int RAW_AAC1 = 0xFF;
	public static final int MPEG = 80;
	public static final int MP3 = 85;
	public static final int DOLBY_AC3_SPDIF = 146;
	public static final int WM_AUDIO_V8 = 353;
	public static final int WM_AUDIO_V9 = 354;
	public static final int WM_AUDIO_LOSSLESS = 355;
	public static final int WMA_SPDIF = 356;
	public static final int ADTS = 5632;
	public static final int AAC = 5648;

	static {
		// Binds the private static native methods declared below to the shared NMedia library;
		// this must happen before any of them is called.
		Native.register(NAudioFormat.class, NMedia.NATIVE_LIBRARY);

		// Registers the native type callback and a factory that wraps an existing handle with ref
		// false; the factory is used when a native handle has to become a Java object.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference type) {
				return NAudioFormatTypeOf(type);
			}
		}, NAudioFormat.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NAudioFormat(handle, false);
			}
		});
	}

	private static native int NAudioFormatCreate(HNObjectByReference audioFormat);

	private static native int NAudioFormatGetBitsPerChannel(HNObject audioFormat, IntByReference value);

	private static native int NAudioFormatGetChannelCount(HNObject audioFormat, IntByReference value);

	private static native int NAudioFormatGetSampleRate(HNObject audioFormat, IntByReference value);

	private static native int NAudioFormatSetBitsPerChannel(HNObject audioFormat, int value);

	private static native int NAudioFormatSetChannelCount(HNObject audioFormat, int value);

	private static native int NAudioFormatSetSampleRate(HNObject audioFormat, int value);

	private static native int NAudioFormatTypeOf(HNObjectByReference type);

	private static native int NAudioFormatMediaSubtypeToStringN(int subtype, HNString result, HNStringByReference str);

	/**
	 * Creates a native audio format and returns its handle from the out-parameter; if the native
	 * call fails, NResult.check throws and no handle is returned.
	 */
	private static HNObject create() {
		HNObjectByReference handle = new HNObjectByReference();
		NResult.check(NAudioFormatCreate(handle));
		return handle.getValue();
	}

	/**
	 * Wraps the optional result string (null when called from the instance overload) in a native
	 * string, asks the library for the subtype's name and copies it into a Java String. The
	 * returned native string is freed after conversion, and the wrapper is disposed in the outer
	 * finally, so both are released even when the check or the conversion throws.
	 */
	public static String mediaSubtypeToString(int mediaSubtype, String result) {
		NStringWrapper resultWrapper = new NStringWrapper(result);
		try {
			HNStringByReference str = new HNStringByReference();
			NResult.check(NAudioFormatMediaSubtypeToStringN(mediaSubtype, resultWrapper.getHandle(), str));
			HNString hnString = str.getValue();
			try {
				return NTypes.toString(hnString);
			} finally {
				NTypes.free(hnString);
			}
		} finally {
			resultWrapper.dispose();
		}
	}

	public static NType nativeTypeOf() {
		HNObjectByReference typeRef = new HNObjectByReference();
		NResult.check(NAudioFormatTypeOf(typeRef));
		HNObject handle = typeRef.getValue();
		NType type;
		// If wrapping the type handle fails, the handle is released before the exception
		// propagates.
		try {
			type = NObject.fromHandle(handle, true, true, NType.class);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
		return type;
	}

	/**
	 * Constructs a new <b>NAudioFormat</b>.
	 */
	public NAudioFormat() {
		// The handle from create is handed to the base class with ref true.
		super(create(), true);
	}

	private NAudioFormat(HNObject handle, boolean ref) {
		super(handle, ref);
	}

	/**
	 * Returns the bits per channels value.
	 * @return The bits per channels value.
	 */
	public int getBitsPerChannel() {
		// NResult.check runs before the value is read, so a failed call throws instead of
		// returning the out-parameter's initial zero.
		IntByReference value = new IntByReference();
		NResult.check(NAudioFormatGetBitsPerChannel(getHandle(), value));
		return value.getValue();
	}

	/**
	 * Returns the number of audio channels.
	 * @return The number of audio channels.
	 */
	public int getChannelCount() {
		IntByReference value = new IntByReference();
		NResult.check(NAudioFormatGetChannelCount(getHandle(), value));
		return value.getValue();
	}

	/**
	 * Returns the sample rate.
	 * @return The sample rate.
	 */
	public int getSampleRate() {
		IntByReference value = new IntByReference();
		NResult.check(NAudioFormatGetSampleRate(getHandle(), value));
		return value.getValue();
	}

	/**
	 * Delegates with a null result string; it reads no state of this instance, only the given
	 * code.
	 */
	public String mediaSubtypeToString(int mediaSubtype) {
		return mediaSubtypeToString(mediaSubtype, null);
	}

	/**
	 * Sets the bits per channels value.
	 * @param value The bits per channels value.
	 */
	public void setBitsPerChannel(int value) {
		// The value goes to the native side without a range check here; any rejection comes back
		// as a result code that NResult.check turns into an exception.
		NResult.check(NAudioFormatSetBitsPerChannel(getHandle(), value));
	}

	/**
	 * Sets the number of audio channels.
	 * @param value The number of audio channels.
	 */
	public void setChannelCount(int value) {
		NResult.check(NAudioFormatSetChannelCount(getHandle(), value));
	}

	/**
	 * Sets the sample rate.
	 * @param value The sample rate.
	 */
	public void setSampleRate(int value) {
		NResult.check(NAudioFormatSetSampleRate(getHandle(), value));
	}
}
