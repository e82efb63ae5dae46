/*
 * Wraps an int sound format code from the native media library and offers block-size calculation,
 * validation, sound-type lookup and string conversion, each delegated to a native function bound
 * in the static block. Instances come from the predefined constants, from a raw code, or from a
 * native create call that combines a sound type, sample size and channel format into a new code.
 * The static block must finish before any native method here can be called, and it registers this
 * class with NSoundType in NTypeMap.
 */
package com.pelnenor.sound;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NChannelFormat;
import com.pelnenor.media.NMedia;
import com.pelnenor.media.NSampleFormat;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

public final class NSoundFormat extends NSampleFormat {

	/**
	 * Predefined formats, each assigned once in the static block below from a fixed native code;
	 * UNDEFINED wraps 0.
	 */
	public static final NSoundFormat UNDEFINED;
	public static final NSoundFormat MONO_8U;
	public static final NSoundFormat MONO_8S;
	public static final NSoundFormat MONO_16U;
	public static final NSoundFormat MONO_16S;
	public static final NSoundFormat MONO_32U;
	public static final NSoundFormat MONO_32S;
	public static final NSoundFormat MONO_64U;
	public static final NSoundFormat MONO_64S;
	public static final NSoundFormat MONO_32F;
	public static final NSoundFormat MONO_64F;
	public static final NSoundFormat STEREO_8U;
	public static final NSoundFormat STEREO_8S;
	public static final NSoundFormat STEREO_16U;
	public static final NSoundFormat STEREO_16S;
	public static final NSoundFormat STEREO_32U;
	public static final NSoundFormat STEREO_32S;
	public static final NSoundFormat STEREO_64U;
	public static final NSoundFormat STEREO_64S;
	public static final NSoundFormat STEREO_32F;
	public static final NSoundFormat STEREO_64F;

	static {
		// Binds every native method declared in this class to the media library, so it has to run
		// before any of them is called.
		Native.register(NSoundFormat.class, NMedia.NATIVE_LIBRARY);
		// Registers a typeOf callback for NSoundFormat together with NSoundType; the callback
		// calls the native type query only when NTypeMap invokes it.
		NTypeMap.addIntType(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference objectType) {
				return NSoundFormatTypeOf(objectType);
			}
		}, NSoundFormat.class, NSoundType.class);
		// The constants are built after registration and go through the int constructor, which
		// makes no native call.
		UNDEFINED = new NSoundFormat(0);
		MONO_8U = new NSoundFormat(3149825);
		MONO_8S = new NSoundFormat(3215361);
		MONO_16U = new NSoundFormat(4198401);
		MONO_16S = new NSoundFormat(4263937);
		MONO_32U = new NSoundFormat(5246977);
		MONO_32S = new NSoundFormat(5312513);
		MONO_64U = new NSoundFormat(6295553);
		MONO_64S = new NSoundFormat(6361089);
		MONO_32F = new NSoundFormat(5378049);
		MONO_64F = new NSoundFormat(6426625);
		STEREO_8U = new NSoundFormat(3153922);
		STEREO_8S = new NSoundFormat(3219458);
		STEREO_16U = new NSoundFormat(4202498);
		STEREO_16S = new NSoundFormat(4268034);
		STEREO_32U = new NSoundFormat(5251074);
		STEREO_32S = new NSoundFormat(5316610);
		STEREO_64U = new NSoundFormat(6299650);
		STEREO_64S = new NSoundFormat(6365186);
		STEREO_32F = new NSoundFormat(5382146);
		STEREO_64F = new NSoundFormat(6430722);
	}

	private static native int NSoundFormatGetSoundType(int soundFormat);

	private static native boolean NSoundFormatIsValid(int soundFormat);

	private static native int NSoundFormatTypeOf(HNObjectByReference objectType);

	private static native int NSoundFormatCreate(int soundType, int sampleSize, int channelFormat, int samplesOrder, IntByReference soundFormat);

	private static native int NSoundFormatGetBlockSize(int soundFormat, int samples, NativeSizeByReference blockSize);

	private static native int NSoundFormatToStringN(int soundFormat, HNString string, HNStringByReference result);

	private static native int NSoundFormatCalcBlockSize(int soundFormat, int samples, NativeSizeByReference blockSize);

	// ==========================================================
	// Static Methods
	// ==========================================================

	/**
	 * Calculates the block size for a specified number of samples.
	 *
	 * @param samples number of samples for which block size needs to be calculated.
	 * @return block size for the specified number of samples.
	 */
	public static long calcBlockLongSize(int soundFormat, int samples) {
		// Static form for a raw format code: it calls NSoundFormatCalcBlockSize, not the
		// NSoundFormatGetBlockSize used by the instance methods, and returns the native size as a
		// long.
		NativeSizeByReference blockSize = new NativeSizeByReference();
		NResult.check(NSoundFormatCalcBlockSize(soundFormat, samples, blockSize));
		return blockSize.getValue().longValue();
	}

	/**
	 * Same native call as calcBlockLongSize, but the size is narrowed with intValue, so a block
	 * larger than Integer.MAX_VALUE does not fit; use the long variant for large sample counts.
	 */
	public static int calcBlockSize(int soundFormat, int samples) {
		NativeSizeByReference blockSize = new NativeSizeByReference();
		NResult.check(NSoundFormatCalcBlockSize(soundFormat, samples, blockSize));
		return blockSize.getValue().intValue();

	}

	public static NType nativeTypeOf() {
		// The native call fills ppType with a type handle, and the status is passed to
		// NResult.check before the handle is read.
		HNObjectByReference ppType = new HNObjectByReference();
		NResult.check(NSoundFormatTypeOf(ppType));
		HNObject hType = ppType.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// Clearing hType hands the handle to the NType wrapper, so on success the finally
			// block passes null to unref, and the raw handle reaches unref only if fromHandle
			// throws first.
			hType = null;
			return type;
		} finally {
			NObject.unref(hType);
		}
	}

	// ==========================================================
	// Instance Constructor
	// ==========================================================

	public NSoundFormat(int value) {
		super(value);
	}

	/**
	 * Asks the native library to build a code from the enum values and the two ints, then stores
	 * the code it returns in the inherited value field.
	 */
	public NSoundFormat(NSoundType soundType, int sampleSize, NChannelFormat format, int channelCount) {
		IntByReference sndFormat = new IntByReference();
		NResult.check(NSoundFormatCreate(soundType.getValue(), sampleSize, format.getValue(), channelCount, sndFormat));
		value = sndFormat.getValue();
	}

	// ==========================================================
	// Instance Methods
	// ==========================================================

	/**
	 * Calculates the needed block length for specified samples count.
	 *
	 * @param samples number of samples for which to calculate block length.
	 * @return block length
	 */
	public long getBlockLongSize(int samples) {
		// Computes the size from this instance's code with NSoundFormatGetBlockSize and keeps the
		// full native size as a long.
		NativeSizeByReference blockSize = new NativeSizeByReference();
		NResult.check(NSoundFormatGetBlockSize(value, samples, blockSize));
		return blockSize.getValue().longValue();
	}

	/**
	 * Calculates the needed block length for specified samples count.
	 *
	 * @param samples number of samples for which to calculate block length.
	 * @return block length
	 */
	public int getBlockSize(int samples) {
		// Same native call as getBlockLongSize, narrowed to int, so sizes beyond the int range do
		// not fit.
		NativeSizeByReference blockSize = new NativeSizeByReference();
		NResult.check(NSoundFormatGetBlockSize(value, samples, blockSize));
		return blockSize.getValue().intValue();
	}

	/**
	 * Indicates sound type of format
	 *
	 * @return type of the audio
	 */
	public NSoundType getSoundType() {
		// The native library derives the type code from this format, and NSoundType.get maps it
		// through the enum's lookup table.
		return NSoundType.get(NSoundFormatGetSoundType(value));
	}

	/**
	 * Indicates whether format is valid
	 *
	 * @return <code>true</code> if format is valid; otherwise <code>false</code>.
	 */
	public boolean isValid() {
		// Validity is decided by the native library, not by the Java constants, so a code built
		// with the int constructor can report false.
		return NSoundFormatIsValid(value);
	}

	@Override
	public final String toString() {
		// Passes a null format string, which leaves the choice of format to the native conversion.
		return toString(null);
	}

	public final String toString(String format) {
		// The Java format is wrapped in a native string whose handle goes to the native call; the
		// outer finally disposes the wrapper even when the call fails.
		NStringWrapper nFormat = new NStringWrapper(format);
		try {
			HNStringByReference pValue = new HNStringByReference();
			NResult.check(NSoundFormatToStringN(this.value, nFormat.getHandle(), pValue));
			HNString value = pValue.getValue();
			try {
				return NTypes.toString(value);
			} finally {
				// The returned native string is freed only after NTypes.toString has copied it
				// into a Java String.
				NTypes.free(value);
			}
		} finally {
			nFormat.dispose();
		}
	}

}
