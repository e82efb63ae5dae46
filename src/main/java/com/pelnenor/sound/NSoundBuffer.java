package com.pelnenor.sound;

import com.pelnenor.io.NBuffer;
import com.pelnenor.io.NStream;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NArray;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.NAudioFormat;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Represents buffer containing sound samples.
 */
public final class NSoundBuffer extends NObject implements Cloneable {

	/**
	 * Defines flags for creating sound buffer from media file.
	 */
	public static final int FLAG_ALL_SRC = 0xF000;
	/**
	 * Defines flags for creating sound buffer from media file.
	 */
	public static final int FLAG_ALL_DST = 0x0F00;
	/**
	 * Defines flags for creating sound buffer from media file.
	 */
	public static final int FLAG_ALL_DST_AND_SRC = FLAG_ALL_SRC | FLAG_ALL_DST;

	private static native int NSoundBufferAppend(HNObject soundBuffer, HNObject srcSoundBuffer);

	private static native int NSoundBufferAppendData(HNObject soundBuffer, int srcSoundFormat, int srcStart, int srcLength, ByteBuffer srcSamples, NativeSize srcSamplesSize, int flags);

	private static native int NSoundBufferAppendDataEx(HNObject soundBuffer, int srcSoundFormat, int srcStart, HNObject srcArray1, HNObject srcArray2, int srcLength, ByteBuffer srcSamples, NativeSize srcSamplesSize, int flags);

	private static native int NSoundBufferClear(HNObject soundBuffer);

	private static native int NSoundBufferCopy(HNObject srcSoundBuffer, int srcIndex, HNObject dstSoundBuffer, int dstIndex, int count);

	private static native int NSoundBufferCopyData(int srcSoundFormat, int srcStart, int srcLength, ByteBuffer srcSamples, NativeSize srcSamplesSize, int srcFlags, int dstSoundFormat, int dstStart, int dstLength, ByteBuffer dstSamples, NativeSize dstSamplesSize, int dstFlags, int flags, int copyFlags);

	private static native int NSoundBufferCopyDataEx(int srcSoundFormat, int srcStart, HNObject srcArray1, HNObject srcArray2, int srcLength, ByteBuffer srcSamples, NativeSize srcSamplesSize, int srcFlags, int dstSoundFormat, int dstStart, HNObject dstArray1, HNObject dstArray2, int dstLength, ByteBuffer dstSamples, NativeSize dstSamplesSize, int dstFlags, int flags, int copyFlags);

	private static native int NSoundBufferCopyFromData(HNObject soundBuffer, int srcSoundFormat, int srcStart, int srcLength, ByteBuffer srcSamples, NativeSize srcSamplesSize, int srcFlags, int flags);

	private static native int NSoundBufferCopyFromDataPart(HNObject soundBuffer, int srcSoundFormat, int srcStart, int srcLength, ByteBuffer srcSamples, NativeSize srcSamplesSize, int srcFlags, int srcLength2, int srcLength3, int flags);

	private static native int NSoundBufferCopyFromDataPartEx(HNObject soundBuffer, int srcSoundFormat, int srcStart, HNObject srcArray1, HNObject srcArray2, int srcLength, ByteBuffer srcSamples, NativeSize srcSamplesSize, int srcFlags, int srcLength2, int srcLength3, int flags);

	private static native int NSoundBufferCopyTo(HNObject soundBuffer, HNObject dstSoundBuffer, int srcFlags);

	private static native int NSoundBufferCopyToData(HNObject soundBuffer, int dstSoundFormat, int dstStart, int dstLength, ByteBuffer dstSamples, NativeSize dstSamplesSize, int dstFlags, int flags);

	private static native int NSoundBufferCopyToDataPart(HNObject soundBuffer, int srcStart, int dstSoundFormat, int dstStart, int dstLength2, ByteBuffer dstSamples, NativeSize dstSamplesSize, int dstFlags, int flags, int srcFlags);

	private static native int NSoundBufferCopyToDataPartEx(HNObject soundBuffer, int srcStart, int dstSoundFormat, int dstStart, HNObject dstArray1, HNObject dstArray2, int dstLength2, ByteBuffer dstSamples, NativeSize dstSamplesSize, int dstFlags, int flags, int srcFlags);

	private static native int NSoundBufferCreate(int soundFormat, int length, int capacity, int flags, HNObjectByReference soundBuffer);

	private static native int NSoundBufferCreateFromAudioSample(HNObject format, byte[] sample, NativeSize sampleSize, HNObjectByReference sampleBuffer);

	private static native int NSoundBufferCreateFromAudioSampleN(HNObject format, HNObject sample, HNObjectByReference sampleBuffer);

	private static native int NSoundBufferCreateFromData(int soundFormat, int length, int capacity, ByteBuffer samples, NativeSize samplesSize, int flags, HNObjectByReference soundBuffer);

	private static native int NSoundBufferCreateFromDataPart(int soundFormat, int length, int capacity, ByteBuffer samples, NativeSize samplesSize, int index, int count, int flags, HNObjectByReference soundBuffer);

	private static native int NSoundBufferCreateFromFileN(HNString fileName, int flags, HNObjectByReference soundBuffer);

	private static native int NSoundBufferCreateFromMemory(ByteBuffer buffer, NativeSize bufferSize, int flags, NativeSizeByReference readedBufferSize, HNObjectByReference soundBuffer);

	private static native int NSoundBufferCreateFromMemoryN(HNObject memoryBuffer, int flags, NativeSizeByReference readedBufferSize, HNObjectByReference soundBuffer);

	private static native int NSoundBufferCreateFromSoundBuffer(int soundFormat, HNObject srcSoundBuffer, int flags, HNObjectByReference soundBuffer);

	private static native int NSoundBufferCreateFromSoundBufferPart(int soundFormat, HNObject srcSoundBuffer, int index, int count, int flags, HNObjectByReference soundBuffer);

	private static native int NSoundBufferCreateFromStream(HNObject stream, int flags, HNObjectByReference soundBuffer);

	private static native int NSoundBufferCreateWrapperForPartN(int soundFormat, int length, int capacity, HNObject samplesBuffer, int index, int count, int flags, HNObjectByReference soundBuffer);

	private static native int NSoundBufferCreateWrapperForSoundBufferPart(HNObject srcSoundBuffer, int index, int count, int reserved, HNObjectByReference soundBuffer);

	private static native int NSoundBufferCreateWrapperN(int soundFormat, int length, int capacity, HNObject samplesBuffer, int flags, HNObjectByReference soundBuffer);

	private static native int NSoundBufferCrop(HNObject soundBuffer, int index, int count, HNObjectByReference copiedSoundBuffer);

	private static native int NSoundBufferGetCapacity(HNObject soundBuffer, IntByReference capacity);

	private static native int NSoundBufferGetLength(HNObject soundBuffer, IntByReference length);

	private static native int NSoundBufferGetMaxValue(HNObject soundBuffer, HNObjectByReference maxValueArray);

	private static native int NSoundBufferGetMinValue(HNObject soundBuffer, HNObjectByReference minValueArray);

	private static native int NSoundBufferGetSample(HNObject soundBuffer, int index, HNObjectByReference sample);

	private static native int NSoundBufferGetSampleRate(HNObject soundBuffer, IntByReference sampleRate);

	private static native int NSoundBufferGetSamplesN(HNObject soundBuffer, HNObjectByReference samplesBuffer);

	private static native int NSoundBufferGetSamplesSize(HNObject soundBuffer, NativeSizeByReference samplesSize);

	private static native int NSoundBufferGetSoundFormat(HNObject soundBuffer, IntByReference soundFormat);

	private static native int NSoundBufferGetSupportedAudioSubtypes(PointerByReference audioSubtypes, IntByReference count);

	private static native int NSoundBufferIsAudioFormatSupported(HNObject audioFormat, BooleanByReference supported);

	private static native int NSoundBufferIsAudioSubtypeSupported(int audioSubtype, BooleanByReference supported);

	private static native int NSoundBufferSaveToFileN(HNObject soundBuffer, HNString fileName, HNObject options, int flags);

	private static native int NSoundBufferSaveToMemoryN(HNObject soundBuffer, HNObject options, int flags, HNObjectByReference memoryBuffer);

	private static native int NSoundBufferSaveToStream(HNObject soundBuffer, HNObject stream, HNObject options, int flags);

	private static native int NSoundBufferSetCapacity(HNObject soundBuffer, int capacity);

	private static native int NSoundBufferSetLength(HNObject soundBuffer, int length);

	private static native int NSoundBufferSetMaxValue(HNObject soundBuffer, HNObject maxValueArray);

	private static native int NSoundBufferSetMinValue(HNObject soundBuffer, HNObject minValueArray);

	private static native int NSoundBufferSetSample(HNObject soundBuffer, int index, HNObject sample);

	private static native int NSoundBufferTypeOf(HNObjectByReference type);

	static {
		// The native methods must be bound to the media library before any of them is called. That
		// is why registration happens first in the static initializer.
		Native.register(NSoundBuffer.class, NMedia.NATIVE_LIBRARY);
		// This maps the native sound buffer type to this class. Handles of that type can then be
		// wrapped generically through fromHandle.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference type) {
				// The native type query used by the type map is the same one nativeTypeOf calls.
				return NSoundBufferTypeOf(type);
			}
		}, NSoundBuffer.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// hasReference is false here, which differs from the explicit true used for the
				// type handle in nativeTypeOf.
				return new NSoundBuffer(handle, false);
			}
		}, NSoundFormat.class);
	}

	private NSoundBuffer(HNObject handle, boolean hasReference) {
		super(handle, hasReference);
	}

	/**
	 * Copies samples from source sound buffer to destination sound buffer.
	 * <p>
	 * Important:
	 * <blockquote> srcSoundBuffer must have same length as dstSoundBuffer, and capacity of
	 * dstSoundBuffer must be larger then srcIndex + count. If count set to <code>-1</code> then count
	 * counted as srcSoundBuffer length - srcIndex.
	 * </blockquote>
	 * </p>
	 *
	 * @param srcSoundBuffer
	 *           source soundBuffer to copy.
	 * @param srcIndex
	 *           Start position
	 * @param dstSoundBuffer
	 *           destination sound buffer copy to.
	 * @param dstIndex
	 *           target position
	 * @param count
	 *           The number of samples to copy
	 */
	public static void copy(NSoundBuffer srcSoundBuffer, int srcIndex, NSoundBuffer dstSoundBuffer, int dstIndex, int count) {
		// Null source or destination is rejected before any native work starts. This overload
		// throws IllegalArgumentException, while the other overloads throw NullPointerException.
		if (srcSoundBuffer == null) {
			throw new IllegalArgumentException("srcSoundBuffer");
		}
		if (dstSoundBuffer == null) {
			throw new IllegalArgumentException("dstSoundBuffer");
		}
		// A count of -1 copies from srcIndex to the end of the source, as described above.
		NResult.check(NSoundBufferCopy(srcSoundBuffer.getHandle(), srcIndex, dstSoundBuffer.getHandle(), dstIndex, count));
	}

	/**
	 * Copies raw data samples.
	 *
	 * @param srcSoundFormat
	 *           The sound format of source samples
	 * @param srcStart
	 *           The zero-based starting index of the sample in source data samples.
	 * @param srcLength
	 *           The number of samples to read from source data samples.
	 * @param srcSamples
	 *           The source byteBuffer contains source data samples.
	 * @param srcFlags
	 *           Flags for source data samples contain additional information of source data
	 *           contained in <em>srcSamples</em>. Flags formed by combining {@link NSound#FLAG_ALL_QWORD_ENDIAN} and
	 *           {@link NSound#FLAG_PLANAR_INTERLEAVED} flags.
	 * @param dstSoundFormat
	 *           The sound format of destination samples
	 * @param dstStart
	 *           The zero-based starting index of the sample in destination data samples.
	 * @param dstLength
	 *           The number of samples to copy to destination data samples.
	 * @param dstSamples
	 *           destination byteBuffer where copied target data samples will be placed.
	 * @param dstFlags
	 *           Flags for destination data samples contain additional information of destination
	 *           data, whereas destination byteBuffer should be filled. Flags formed by combining
	 *           {@link NSound#FLAG_ALL_QWORD_ENDIAN} and {@link NSound#FLAG_PLANAR_INTERLEAVED} flags.
	 * @param flags
	 *           Currently should be 0, will be used in future for additional data conversion.
	 */
	public static void copy(NSoundFormat srcSoundFormat, int srcStart, int srcLength, ByteBuffer srcSamples, int srcFlags, NSoundFormat dstSoundFormat, int dstStart, int dstLength, ByteBuffer dstSamples, int dstFlags, int flags) {
		// copyFlags defaults to 0, which requests no extra operation on the source samples.
		copy(srcSoundFormat, srcStart, srcLength, srcSamples, srcFlags, dstSoundFormat, dstStart, dstLength, dstSamples, dstFlags, flags, 0);
	}

	/**
	 * Copies raw data samples.
	 *
	 * @param srcSoundFormat
	 *           The sound format of source samples
	 * @param srcStart
	 *           The zero-based starting index of the sample in source data samples.
	 * @param srcLength
	 *           The number of samples to read from source data samples.
	 * @param srcSamples
	 *           The source byteBuffer contains source data samples.
	 * @param srcFlags
	 *           Flags for source data samples contain additional information of source data
	 *           contained in <em>srcSamples</em>. Flags formed by combining {@link NSound#FLAG_ALL_QWORD_ENDIAN} and
	 *           {@link NSound#FLAG_PLANAR_INTERLEAVED} flags.
	 * @param dstSoundFormat
	 *           The sound format of destination samples
	 * @param dstStart
	 *           The zero-based starting index of the sample in destination data samples.
	 * @param dstLength
	 *           The number of samples to copy to destination data samples.
	 * @param dstSamples
	 *           destination byteBuffer where copied target data samples will be placed.
	 * @param dstFlags
	 *           Flags for destination data samples contain additional information of destination
	 *           data, whereas destination byteBuffer should be filled. Flags formed by combining
	 *           {@link NSound#FLAG_ALL_QWORD_ENDIAN} and {@link NSound#FLAG_PLANAR_INTERLEAVED} flags.
	 * @param flags
	 *           Currently should be 0, will be used in future for additional data conversion.
	 * @param copyFlags
	 *           Copy flags which indicates additionall operatations on source samples while
	 *           copying
	 */
	public static void copy(NSoundFormat srcSoundFormat, int srcStart, int srcLength, ByteBuffer srcSamples, int srcFlags, NSoundFormat dstSoundFormat, int dstStart, int dstLength, ByteBuffer dstSamples, int dstFlags, int flags, int copyFlags) {
		// All four references must be non-null before their values or sizes are read for the
		// native call.
		if (srcSoundFormat == null) {
			throw new NullPointerException("srcSoundFormat");
		}
		if (srcSamples == null) {
			throw new NullPointerException("srcSamples");
		}
		if (dstSoundFormat == null) {
			throw new NullPointerException("dstSoundFormat");
		}
		if (dstSamples == null) {
			throw new NullPointerException("dstSamples");
		}
		// Both buffers are measured from position to limit. This call does not advance srcSamples
		// or dstSamples.
		NResult.check(NSoundBufferCopyData(srcSoundFormat.getValue(), srcStart, srcLength, srcSamples, new NativeSize(srcSamples.remaining()), srcFlags, dstSoundFormat.getValue(), dstStart, dstLength, dstSamples, new NativeSize(dstSamples.remaining()), dstFlags, flags, copyFlags));
	}

	/**
	 * Copies raw data samples for various sample types like 8, 16, 32 and 64 bit(s) with signed or unsigned values.
	 * <p>
	 * Important:
	 * <blockquote>
	 * If bit depth of source sound format is not equal to bit depth of destination sound format then resulting copied values will be scaled.
	 * Float and double sample values are floating points values represented in range +-1.0, other integral types are integers.
	 * If source is floating point, then destination will be scaled as sample value * 2 ^ (dstRealBitDepth - 1). (2 ^ (dstRealBitDepth - 1)) - 1);
	 * If destination is floating point, then source will be scaled as sample value / (2 ^ (srcRealBitDepth - 1));
	 * If destination sound format have more bits per whole sample then the provided will be aligned to proper bitrate and scaled in according to upper statements.
	 * </blockquote>
	 * </p>
	 *
	 * @param srcSoundFormat
	 *           The sound format of source samples
	 * @param srcStart
	 *           The zero-based starting index of the sample in source data samples.
	 * @param srcArray1
	 *           First array of source samples
	 * @param srcArray2
	 *           Second array of source samples
	 * @param srcLength
	 *           The number of samples to read from source data samples.
	 * @param srcSamples
	 *           The source byteBuffer contains source data samples.
	 * @param srcFlags
	 *           Flags for source data samples contain additional information of source data
	 *           contained in <em>srcSamples</em>. Flags formed by combining {@link NSound#FLAG_ALL_QWORD_ENDIAN} and
	 *           {@link NSound#FLAG_PLANAR_INTERLEAVED} flags.
	 * @param dstSoundFormat
	 *           The sound format of destination samples
	 * @param dstStart
	 *           The zero-based starting index of the sample in destination data samples.
	 * @param dstArray1
	 *           First array of destination samples
	 * @param dstArray2
	 *           Second array of destination samples
	 * @param dstLength
	 *           The number of samples to copy to destination data samples.
	 * @param dstSamples
	 *           destination byteBuffer where copied target data samples will be placed.
	 * @param dstFlags
	 *           Flags for destination data samples contain additional information of destination
	 *           data, whereas destination byteBuffer should be filled. Flags formed by combining
	 *           {@link NSound#FLAG_ALL_QWORD_ENDIAN} and {@link NSound#FLAG_PLANAR_INTERLEAVED} flags.
	 * @param flags
	 *           Currently should be 0, will be used in future for additional data conversion.
	 * @param copyFlags
	 *           Copy flags which indicates additionall operatations on source samples while
	 *           copying
	 */
	public static void copy(NSoundFormat srcSoundFormat, int srcStart, Object srcArray1, Object srcArray2, int srcLength, ByteBuffer srcSamples, int srcFlags, NSoundFormat dstSoundFormat, int dstStart, Object dstArray1, Object dstArray2, int dstLength, ByteBuffer dstSamples, int dstFlags, int flags, int copyFlags) {
		if (srcSoundFormat == null) {
			throw new NullPointerException("srcSoundFormat");
		}
		if (srcSamples == null) {
			throw new NullPointerException("srcSamples");
		}
		if (dstSoundFormat == null) {
			throw new NullPointerException("dstSoundFormat");
		}
		if (dstSamples == null) {
			throw new NullPointerException("dstSamples");
		}
		// Each wrapper gets its own try/finally and is disposed in reverse order. If a later
		// NArray.fromArray throws, the wrappers created before it are still disposed.
		NArray narray1 = NArray.fromArray(srcArray1);
		try {
			NArray narray2 = NArray.fromArray(srcArray2);
			try {
				NArray narray3 = NArray.fromArray(dstArray1);
				try {
					NArray narray4 = NArray.fromArray(dstArray2);
					try {
						// The byte sizes are taken from remaining(), so the native copy sees only
						// the bytes between each buffer's position and limit. Neither buffer's
						// position is moved afterwards.
						NResult.check(NSoundBufferCopyDataEx(srcSoundFormat.getValue(), srcStart, toHandle(narray1), toHandle(narray2), srcLength, srcSamples, new NativeSize(srcSamples.remaining()), srcFlags, dstSoundFormat.getValue(), dstStart, toHandle(narray3), toHandle(narray4), dstLength, dstSamples, new NativeSize(dstSamples.remaining()), dstFlags, flags, copyFlags));
					} finally {
						narray4.dispose();
					}
				} finally {
					narray3.dispose();
				}
			} finally {
				narray2.dispose();
			}
		} finally {
			narray1.dispose();
		}
	}

	/**
	 * Creates sound buffer with specified format, length and capacity.
	 *
	 * @param soundFormat
	 *           The sound format for the samples.
	 * @param length
	 *           The size of the sound buffer
	 * @param capacity
	 *           The capacity of the sound buffer
	 * @return
	 *         A new instance of sound buffer
	 */
	public static NSoundBuffer create(NSoundFormat soundFormat, int length, int capacity) {
		// Flags default to 0.
		return create(soundFormat, length, capacity, 0);
	}

	/**
	 * Creates sound buffer with specified format, length and capacity.
	 *
	 * @param soundFormat
	 *           The sound format for the samples.
	 * @param length
	 *           The size of the sound buffer
	 * @param capacity
	 *           The capacity of the sound buffer
	 * @param flags
	 *           Reserved
	 * @return
	 *         A new instance of sound buffer
	 */
	public static NSoundBuffer create(NSoundFormat soundFormat, int length, int capacity, int flags) {
		if (soundFormat == null) {
			throw new NullPointerException("soundFormat");
		}
		HNObjectByReference soundBuffer = new HNObjectByReference();
		// The native side validates length against capacity. Any failure code becomes an exception
		// here, before a handle is read.
		NResult.check(NSoundBufferCreate(soundFormat.getValue(), length, capacity, flags, soundBuffer));
		HNObject handle = soundBuffer.getValue();
		try {
			NSoundBuffer value = fromHandle(handle, NSoundBuffer.class);
			// Setting the local to null hands ownership of the native reference to the wrapper, so
			// the finally block releases it only when fromHandle threw. The same handoff is used
			// by every factory and getter in this class that wraps a returned handle.
			handle = null;
			return value;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Creates sound buffer from specified audio format and sample.
	 * <p>
	 * Important:
	 * <blockquote>
	 * Returned instance of <b>NSoundBuffer</b> maybe be aligned (by padding 0 value bits) to byte
	 * as requred.
	 * </blockquote>
	 * </p>
	 *
	 * @param format
	 *           The audio format.
	 * @param sample
	 *           The source audio sample.
	 * @return
	 *         An instance of sound buffer from the specified audio format and sample.
	 */
	public static NSoundBuffer fromAudioSample(NAudioFormat format, NBuffer sample) {
		if (format == null) {
			throw new NullPointerException("format");
		}
		if (sample == null) {
			throw new NullPointerException("sample");
		}
		HNObjectByReference soundBuffer = new HNObjectByReference();
		// The NBuffer form passes the buffer's handle, so no byte count is computed on the Java
		// side.
		NResult.check(NSoundBufferCreateFromAudioSampleN(format.getHandle(), sample.getHandle(), soundBuffer));
		HNObject handle = soundBuffer.getValue();
		try {
			NSoundBuffer value = fromHandle(handle, NSoundBuffer.class);
			handle = null;
			return value;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Creates sound buffer from specified audio format and raw audio sample.
	 * <p>
	 * Important:
	 * <blockquote>
	 * Returned instance of <b>NSoundBuffer</b> maybe be aligned (by padding 0 value bits) to byte
	 * as requred.
	 * </blockquote>
	 * </p>
	 *
	 * @param format
	 *           The audio format.
	 * @param sample
	 *           The raw source audio sample data.
	 * @return
	 *         An instance of sound buffer from the specified audio format and sample.
	 */
	public static NSoundBuffer fromAudioSample(NAudioFormat format, byte[] sample) {
		if (format == null) {
			throw new NullPointerException("format");
		}
		HNObjectByReference soundBuffer = new HNObjectByReference();
		// A null sample is not rejected here. It reaches the native call with a size of 0, whereas
		// the NBuffer overload throws for null.
		NResult.check(NSoundBufferCreateFromAudioSample(format.getHandle(), sample, new NativeSize(sample == null ? 0L : sample.length), soundBuffer));
		HNObject handle = soundBuffer.getValue();
		try {
			NSoundBuffer value = fromHandle(handle, NSoundBuffer.class);
			handle = null;
			return value;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Creates sound buffer from sound format and raw samples.
	 *
	 * @param soundFormat
	 *           The sound format for the samples.
	 * @param length
	 *           The size of the sound buffer
	 * @param capacity
	 *           The capacity of the sound buffer
	 * @param samples
	 *           The raw samples.
	 * @return
	 *         A new instance of sound buffer with the specified samples.
	 */
	public static NSoundBuffer fromData(NSoundFormat soundFormat, int length, int capacity, ByteBuffer samples) {
		// Flags default to 0, meaning no extra layout or endianness information about the samples.
		return fromData(soundFormat, length, capacity, samples, 0);
	}

	/**
	 * Creates sound buffer from sound format and raw samples.
	 *
	 * @param soundFormat
	 *           The sound format for the samples.
	 * @param length
	 *           The size of the sound buffer
	 * @param capacity
	 *           The capacity of the sound buffer
	 * @param samples
	 *           The raw samples.
	 * @param flags
	 *           Flags for source data samples contain additional information of source data
	 *           contained in <em>Samples</em>. Flags formed by combining {@link NSound#FLAG_ALL_QWORD_ENDIAN} and
	 *           {@link NSound#FLAG_PLANAR_INTERLEAVED} flags.
	 * @return
	 *         A new instance of sound buffer with the specified samples.
	 */
	public static NSoundBuffer fromData(NSoundFormat soundFormat, int length, int capacity, ByteBuffer samples, int flags) {
		if (soundFormat == null) {
			throw new NullPointerException("soundFormat");
		}
		if (samples == null) {
			throw new NullPointerException("samples");
		}
		HNObjectByReference soundBuffer = new HNObjectByReference();
		// The samples are read from the buffer's position to its limit, and the buffer's position
		// is left unchanged.
		NResult.check(NSoundBufferCreateFromData(soundFormat.getValue(), length, capacity, samples, new NativeSize(samples.remaining()), flags, soundBuffer));
		HNObject handle = soundBuffer.getValue();
		try {
			NSoundBuffer value = fromHandle(handle, NSoundBuffer.class);
			handle = null;
			return value;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Creates sound buffer from sound format and raw samples.
	 *
	 * @param soundFormat
	 *           The sound format for the samples.
	 * @param length
	 *           The size of the sound buffer
	 * @param capacity
	 *           The capacity of the sound buffer
	 * @param samples
	 *           The raw samples.
	 * @param index
	 *           Starting index
	 * @param count
	 *           The count
	 * @return
	 *         A new instance of sound buffer with the specified samples.
	 */
	public static NSoundBuffer fromData(NSoundFormat soundFormat, int length, int capacity, ByteBuffer samples, int index, int count) {
		// Flags default to 0.
		return fromData(soundFormat, length, capacity, samples, index, count, 0);
	}

	/**
	 * Creates sound buffer from sound format and raw samples.
	 *
	 * @param soundFormat
	 *           The sound format for the samples.
	 * @param length
	 *           The size of the sound buffer
	 * @param capacity
	 *           The capacity of the sound buffer
	 * @param samples
	 *           The raw samples.
	 * @param index
	 *           Starting index
	 * @param count
	 *           The count
	 * @param flags
	 *           Flags for source data samples contain additional information of source data
	 *           contained in <em>Samples</em>. Flags formed by combining {@link NSound#FLAG_ALL_QWORD_ENDIAN} and
	 *           {@link NSound#FLAG_PLANAR_INTERLEAVED} flags.
	 * @return
	 *         A new instance of sound buffer with the specified samples.
	 */
	public static NSoundBuffer fromData(NSoundFormat soundFormat, int length, int capacity, ByteBuffer samples, int index, int count, int flags) {
		if (soundFormat == null) {
			throw new NullPointerException("soundFormat");
		}
		if (samples == null) {
			throw new NullPointerException("samples");
		}
		HNObjectByReference soundBuffer = new HNObjectByReference();
		// index and count select a part of the supplied samples. The byte size still covers
		// everything from position to limit.
		NResult.check(NSoundBufferCreateFromDataPart(soundFormat.getValue(), length, capacity, samples, new NativeSize(samples.remaining()), index, count, flags, soundBuffer));
		HNObject handle = soundBuffer.getValue();
		try {
			NSoundBuffer value = fromHandle(handle, NSoundBuffer.class);
			handle = null;
			return value;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Creates a new instance of @NSoundBuffer from the specified file.
	 *
	 * @param fileName
	 *           The fileName of the file to read.
	 * @return
	 *         A new instance of @NSoundBuffer from the specified file.
	 * @throws IOException
	 *            if I/O error occurs.
	 */
	public static NSoundBuffer fromFile(String fileName) throws IOException {
		// Flags default to 0.
		return fromFile(fileName, 0);
	}

	/**
	 * Creates a new instance of @NSoundBuffer from the specified file.
	 *
	 * @param fileName
	 *           The fileName of the file to read.
	 * @param flags
	 *           Currently should be 0, will be used in future for additional data conversion.
	 * @return
	 *         A new instance of @NSoundBuffer from the specified file.
	 * @throws IOException
	 *            if I/O error occurs.
	 */
	public static NSoundBuffer fromFile(String fileName, int flags) throws IOException {
		HNObjectByReference soundBuffer = new HNObjectByReference();
		NStringWrapper wrappedFileName = new NStringWrapper(fileName);
		try {
			// The result is checked in stages so that I/O failures surface as the declared
			// IOException and other failures surface as unchecked exceptions.
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NSoundBufferCreateFromFileN(wrappedFileName.getHandle(), flags, soundBuffer))));
			HNObject handle = soundBuffer.getValue();
			try {
				NSoundBuffer value = fromHandle(handle, NSoundBuffer.class);
				handle = null;
				return value;
			} finally {
				unref(handle);
			}
		} finally {
			// The native string wrapper is disposed in the outermost finally. It therefore stays
			// alive until the native read has finished and the result has been wrapped.
			wrappedFileName.dispose();
		}
	}

	/**
	 * Creates sound buffer from specified memory.
	 *
	 * @param buffer
	 *           The memory buffer of serialized sound buffer.
	 * @return
	 *         The instance, representing the data in the specified memory buffer.
	 */
	public static NSoundBuffer fromMemory(NBuffer buffer) {
		// Flags default to 0.
		return fromMemory(buffer, 0);
	}

	/**
	 * Creates sound buffer from specified memory.
	 *
	 * @param buffer
	 *           The memory buffer of serialized sound buffer.
	 * @param flags
	 *           Currently should be 0, will be used in future for additional data conversion.
	 * @return
	 *         The instance, representing the data in the specified memory buffer.
	 */
	public static NSoundBuffer fromMemory(NBuffer buffer, int flags) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		HNObjectByReference soundBuffer = new HNObjectByReference();
		NativeSizeByReference readedBufferSize = new NativeSizeByReference();
		// readedBufferSize is required by the native call, but its value is not used here. The
		// NBuffer is not repositioned, unlike in the ByteBuffer overload.
		NResult.check(NSoundBufferCreateFromMemoryN(buffer.getHandle(), flags, readedBufferSize, soundBuffer));
		HNObject handle = soundBuffer.getValue();
		try {
			NSoundBuffer value = fromHandle(handle, NSoundBuffer.class);
			handle = null;
			return value;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Creates sound buffer from specified memory.
	 *
	 * @param buffer
	 *           The memory buffer of serialized sound buffer.
	 * @return
	 *         The instance, representing the data in the specified memory buffer.
	 */
	public static NSoundBuffer fromMemory(ByteBuffer buffer) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		HNObjectByReference soundBuffer = new HNObjectByReference();
		NativeSizeByReference readedBufferSize = new NativeSizeByReference();
		// The native reader reports how many bytes it consumed through readedBufferSize. The
		// finally block below moves the buffer's position past those bytes whether creation
		// succeeded or failed. The Buffer cast keeps the call bound to Buffer.position(int), which
		// avoids linking to the ByteBuffer override that newer JDKs add.
		try {
			// Only the bytes from position to limit are offered. Flags are always 0 here, because
			// this overload takes no flags argument.
			NResult.check(NSoundBufferCreateFromMemory(buffer, new NativeSize(buffer.remaining()), 0, readedBufferSize, soundBuffer));
			HNObject handle = soundBuffer.getValue();
			try {
				NSoundBuffer value = fromHandle(handle, NSoundBuffer.class);
				handle = null;
				return value;
			} finally {
				unref(handle);
			}
		} finally {
			// advance past the bytes consumed by the native reader
			((Buffer) buffer).position(buffer.position() + readedBufferSize.getValue().intValue());
		}
	}

	/**
	 * Creates sound buffer from another sound buffer with specified sound format.
	 * <p>
	 * If the sound formats will not match, then the data that will be obtained from source sound
	 * buffer will be converted to the new format.
	 * </p>
	 *
	 * @param soundFormat
	 *           The sound format to use
	 * @param srcSoundBuffer
	 *           The source sound buffer
	 * @return
	 *         The newly created instance of sound buffer
	 */
	public static NSoundBuffer fromSoundBuffer(NSoundFormat soundFormat, NSoundBuffer srcSoundBuffer) {
		// Flags default to 0.
		return fromSoundBuffer(soundFormat, srcSoundBuffer, 0);
	}

	/**
	 * Creates sound buffer from another sound buffer with specified sound format.
	 * <p>
	 * If the sound formats will not match, then the data that will be obtained from source sound
	 * buffer will be converted to the new format.
	 * </p>
	 *
	 * @param soundFormat
	 *           The sound format to use
	 * @param srcSoundBuffer
	 *           The source sound buffer
	 * @param flags
	 *           Reserved for future use
	 * @return
	 *         The newly created instance of sound buffer
	 */
	public static NSoundBuffer fromSoundBuffer(NSoundFormat soundFormat, NSoundBuffer srcSoundBuffer, int flags) {
		if (soundFormat == null) {
			throw new NullPointerException("soundFormat");
		}
		if (srcSoundBuffer == null) {
			throw new NullPointerException("srcSoundBuffer");
		}
		HNObjectByReference soundBuffer = new HNObjectByReference();
		// If soundFormat differs from the source's format, the samples are converted during
		// creation.
		NResult.check(NSoundBufferCreateFromSoundBuffer(soundFormat.getValue(), srcSoundBuffer.getHandle(), flags, soundBuffer));
		HNObject handle = soundBuffer.getValue();
		try {
			NSoundBuffer value = fromHandle(handle, NSoundBuffer.class);
			handle = null;
			return value;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Creates sound buffer part with specified sound format from another sound buffer.
	 * <p>
	 * If the sound formats will not match, then the data that will be obtained from source sound
	 * buffer will be converted to the new format.
	 * </p>
	 *
	 * @param soundFormat
	 *           The sound format to use
	 * @param srcSoundBuffer
	 *           The source sound buffer
	 * @param index
	 *           Starting index
	 * @param count
	 *           The count
	 * @return
	 *         The newly created instance of sound buffer
	 */
	public static NSoundBuffer fromSoundBuffer(NSoundFormat soundFormat, NSoundBuffer srcSoundBuffer, int index, int count) {
		// Flags default to 0.
		return fromSoundBuffer(soundFormat, srcSoundBuffer, index, count, 0);
	}

	/**
	 * Creates sound buffer part with specified sound format from another sound buffer.
	 * <p>
	 * If the sound formats will not match, then the data that will be obtained from source sound
	 * buffer will be converted to the new format.
	 * </p>
	 *
	 * @param soundFormat
	 *           The sound format to use
	 * @param srcSoundBuffer
	 *           The source sound buffer
	 * @param index
	 *           Starting index
	 * @param count
	 *           The count
	 * @param flags
	 *           Reserved for future use
	 * @return
	 *         The newly created instance of sound buffer
	 */
	public static NSoundBuffer fromSoundBuffer(NSoundFormat soundFormat, NSoundBuffer srcSoundBuffer, int index, int count, int flags) {
		if (soundFormat == null) {
			throw new NullPointerException("soundFormat");
		}
		if (srcSoundBuffer == null) {
			throw new NullPointerException("srcSoundBuffer");
		}
		HNObjectByReference soundBuffer = new HNObjectByReference();
		// Only count samples starting at index are taken from the source, converted to soundFormat
		// if needed.
		NResult.check(NSoundBufferCreateFromSoundBufferPart(soundFormat.getValue(), srcSoundBuffer.getHandle(), index, count, flags, soundBuffer));
		HNObject handle = soundBuffer.getValue();
		try {
			NSoundBuffer value = fromHandle(handle, NSoundBuffer.class);
			handle = null;
			return value;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Creates a new instance of NSoundBuffer from the specified stream.
	 *
	 * @param stream
	 *           The stream to read.
	 * @return
	 *         A new instance of NSoundBuffer from the specified stream.
	 * @throws IOException
	 *            if I/O error occurs.
	 */
	public static NSoundBuffer fromStream(NStream stream) throws IOException {
		// Flags default to 0.
		return fromStream(stream, 0);
	}

	/**
	 * Creates a new instance of NSoundBuffer from the specified stream.
	 *
	 * @param stream
	 *           The stream to read.
	 * @param flags
	 *           Currently should be 0, will be used in future for additional data conversion.
	 * @return
	 *         A new instance of NSoundBuffer from the specified stream.
	 * @throws IOException
	 *            if I/O error occurs.
	 */
	public static NSoundBuffer fromStream(NStream stream, int flags) throws IOException {
		if (stream == null) {
			throw new NullPointerException("stream");
		}
		HNObjectByReference soundBuffer = new HNObjectByReference();
		// Stream reads use the same staged check as file reads, so read errors propagate as
		// IOException.
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NSoundBufferCreateFromStream(stream.getHandle(), flags, soundBuffer))));
		HNObject handle = soundBuffer.getValue();
		try {
			NSoundBuffer value = fromHandle(handle, NSoundBuffer.class);
			handle = null;
			return value;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Gets the array with supported audio sub types.
	 *
	 * @return The array with supported audio sub types.
	 */
	public static int[] getSupportedAudioSubtypes() {
		PointerByReference audioSubtypes = new PointerByReference();
		IntByReference length = new IntByReference();
		NResult.check(NSoundBufferGetSupportedAudioSubtypes(audioSubtypes, length));
		Pointer pointer = audioSubtypes.getValue();
		int len = length.getValue();
		try {
			// The native side allocates the subtype list and this side owns it. The finally block
			// frees it even if copying out of native memory throws. When len is 0, an empty array
			// is returned.
			return pointer.getIntArray(0, len);
		} finally {
			// The array has already been copied into a Java int[] at this point, so freeing the
			// native block does not affect the returned value.
			NCore.free(pointer);
		}
	}

	/**
	 * Creates new instance of sound buffer wrapper from another sound buffer.
	 *
	 * @param srcSoundBuffer
	 *           Source sound buffer
	 * @param index
	 *           Starting index
	 * @param count
	 *           The count
	 * @return
	 *         The newly created instance of sound buffer wrapper
	 */
	public static NSoundBuffer getWrapper(NSoundBuffer srcSoundBuffer, int index, int count) {
		// The reserved flags argument defaults to 0.
		return getWrapper(srcSoundBuffer, index, count, 0);
	}

	/**
	 * Creates new instance of sound buffer wrapper from another sound buffer.
	 *
	 * @param srcSoundBuffer
	 *           Source sound buffer
	 * @param index
	 *           Starting index
	 * @param count
	 *           The count
	 * @param flags
	 *           Reserved
	 * @return
	 *         The newly created instance of sound buffer wrapper
	 */
	public static NSoundBuffer getWrapper(NSoundBuffer srcSoundBuffer, int index, int count, int flags) {
		if (srcSoundBuffer == null) {
			throw new NullPointerException("srcSoundBuffer");
		}
		HNObjectByReference soundBuffer = new HNObjectByReference();
		// The result wraps part of the source buffer instead of copying it. The flags argument
		// fills the native reserved slot.
		NResult.check(NSoundBufferCreateWrapperForSoundBufferPart(srcSoundBuffer.getHandle(), index, count, flags, soundBuffer));
		HNObject handle = soundBuffer.getValue();
		try {
			NSoundBuffer value = fromHandle(handle, NSoundBuffer.class);
			handle = null;
			return value;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Creates new instance of sound buffer wrapper from sound format and sound array of samples.
	 *
	 * @param soundFormat
	 *           The sound format for the samples.
	 * @param length
	 *           The size of the sound buffer
	 * @param capacity
	 *           The capacity of the sound buffer
	 * @param samples
	 *           The array for the samples.
	 * @return
	 *         The instance of sound buffer wrapper from sound format and sound buffer of samples.
	 */
	public static NSoundBuffer getWrapper(NSoundFormat soundFormat, int length, int capacity, NBuffer samples) {
		// Flags default to 0.
		return getWrapper(soundFormat, length, capacity, samples, 0);
	}

	/**
	 * Creates new instance of sound buffer wrapper from sound format and sound array of samples.
	 *
	 * @param soundFormat
	 *           The sound format for the samples.
	 * @param length
	 *           The size of the sound buffer
	 * @param capacity
	 *           The capacity of the sound buffer
	 * @param samples
	 *           The array for the samples.
	 * @param flags
	 *           Flags for source data contain additional information of source data contained in
	 *           <em>samplesBuffer</em>. Flags formed by combining {@link NSound#FLAG_PLANAR_INTERLEAVED} and
	 *           {@link NSound#FLAG_ALL_QWORD_ENDIAN} flags.
	 * @return
	 *         The instance of sound buffer wrapper from sound format and sound array of samples.
	 */
	public static NSoundBuffer getWrapper(NSoundFormat soundFormat, int length, int capacity, NBuffer samples, int flags) {
		if (soundFormat == null) {
			throw new NullPointerException("soundFormat");
		}
		if (samples == null) {
			throw new NullPointerException("samples");
		}
		HNObjectByReference soundBuffer = new HNObjectByReference();
		// The wrapper is built over the given NBuffer's storage through its handle, with no byte
		// count from the Java side.
		NResult.check(NSoundBufferCreateWrapperN(soundFormat.getValue(), length, capacity, samples.getHandle(), flags, soundBuffer));
		HNObject handle = soundBuffer.getValue();
		try {
			NSoundBuffer value = fromHandle(handle, NSoundBuffer.class);
			handle = null;
			return value;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Creates new instance of sound buffer wrapper from sound format and part of sound buffer of
	 * samples.
	 *
	 * @param soundFormat
	 *           The sound format for the samples.
	 * @param length
	 *           The size of the sound buffer
	 * @param capacity
	 *           The capacity of the sound buffer
	 * @param samples
	 *           The buffer for the samples.
	 * @param index
	 *           Starting index
	 * @param count
	 *           The count
	 * @return
	 *         The instance of sound buffer wrapper from sound format and part of sound buffer of samples.
	 */
	public static NSoundBuffer getWrapper(NSoundFormat soundFormat, int length, int capacity, NBuffer samples, int index, int count) {
		// Flags default to 0.
		return getWrapper(soundFormat, length, capacity, samples, index, count, 0);
	}

	/**
	 * Creates new instance of sound buffer wrapper from sound format and part of sound buffer of
	 * samples.
	 *
	 * @param soundFormat
	 *           The sound format for the samples.
	 * @param length
	 *           The size of the sound buffer
	 * @param capacity
	 *           The capacity of the sound buffer
	 * @param samples
	 *           The samples buffer.
	 * @param index
	 *           Starting index
	 * @param count
	 *           The count
	 * @param flags
	 *           Flags for source data contain additional information of source data contained in
	 *           <em>samplesBuffer</em>. Flags formed by combining {@link NSound#FLAG_PLANAR_INTERLEAVED} and
	 *           {@link NSound#FLAG_ALL_QWORD_ENDIAN} flags.
	 * @return
	 *         The instance of sound buffer wrapper from sound format and part of sound buffer of samples.
	 */
	public static NSoundBuffer getWrapper(NSoundFormat soundFormat, int length, int capacity, NBuffer samples, int index, int count, int flags) {
		if (soundFormat == null) {
			throw new NullPointerException("soundFormat");
		}
		if (samples == null) {
			throw new NullPointerException("samples");
		}
		HNObjectByReference soundBuffer = new HNObjectByReference();
		// index and count select the part of the NBuffer's samples that the wrapper covers.
		NResult.check(NSoundBufferCreateWrapperForPartN(soundFormat.getValue(), length, capacity, samples.getHandle(), index, count, flags, soundBuffer));
		HNObject handle = soundBuffer.getValue();
		try {
			NSoundBuffer value = fromHandle(handle, NSoundBuffer.class);
			handle = null;
			return value;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Checks if specified audio format is supported by media.
	 *
	 * @param format
	 *           The format to check.
	 * @return
	 *         <b>true</b> if specified format is supported, otherwise <b>false</b>.
	 */
	public static boolean isAudioFormatSupported(NAudioFormat format) {
		if (format == null) {
			throw new NullPointerException("format");
		}
		BooleanByReference supported = new BooleanByReference();
		NResult.check(NSoundBufferIsAudioFormatSupported(format.getHandle(), supported));
		// The flag is valid only after check has passed, because a failed query throws before the
		// flag is read.
		return supported.getValue();
	}

	/**
	 * Checks if specified audio subType is supported by media.
	 *
	 * @param subType
	 *           The subType to check.
	 * @return
	 *         <b>true</b> if specified subType is supported, otherwise <b>false</b>.
	 */
	public static boolean isAudioSubtypeSupported(int subType) {
		BooleanByReference supported = new BooleanByReference();
		// The subtype is passed as a plain int without checking it against
		// getSupportedAudioSubtypes.
		NResult.check(NSoundBufferIsAudioSubtypeSupported(subType, supported));
		return supported.getValue();
	}

	/**
	 * Returns native type of the sound buffer.
	 *
	 * @return
	 *         Native type of the sound buffer.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference type = new HNObjectByReference();
		NResult.check(NSoundBufferTypeOf(type));
		HNObject handle = type.getValue();
		try {
			// The type handle is wrapped with both boolean options set to true, unlike the sound
			// buffer handles elsewhere in this class.
			NType value = fromHandle(handle, true, true, NType.class);
			handle = null;
			return value;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Appends contents of sound buffer to current sound buffer.
	 *
	 * @param soundBuffer
	 *           The sound buffer to append
	 */
	public void append(NSoundBuffer soundBuffer) {
		if (soundBuffer == null) {
			throw new NullPointerException("soundBuffer");
		}
		// Null is rejected so that both handles passed to the native append are valid.
		NResult.check(NSoundBufferAppend(getHandle(), soundBuffer.getHandle()));
	}

	/**
	 * Appends data samples to sound buffer.
	 *
	 * @param srcSoundFormat
	 *           Data source samples format.
	 * @param srcStart
	 *           Start index of the niData.
	 * @param srcLength
	 *           Length of data to append.
	 * @param srcSamples
	 *           Array to read data.
	 */
	public void append(NSoundFormat srcSoundFormat, int srcStart, int srcLength, ByteBuffer srcSamples) {
		// Flags default to 0.
		append(srcSoundFormat, srcStart, srcLength, srcSamples, 0);
	}

	/**
	 * Appends data samples to sound buffer.
	 *
	 * @param srcSoundFormat
	 *           Data source samples format.
	 * @param srcStart
	 *           Start index of the niData.
	 * @param srcLength
	 *           Length of data to append.
	 * @param srcSamples
	 *           Array to read data.
	 * @param flags
	 *           Flags for source data contain additional information of source data contained in
	 *           Samples. Flags formed by combining {@link com.pelnenor.sound.NSound#FLAG_PLANAR_INTERLEAVED} and
	 *           {@link com.pelnenor.sound.NSound#FLAG_ALL_QWORD_ENDIAN} flags.
	 */
	public void append(NSoundFormat srcSoundFormat, int srcStart, int srcLength, ByteBuffer srcSamples, int flags) {
		if (srcSoundFormat == null) {
			throw new NullPointerException("soundFormat");
		}
		if (srcSamples == null) {
			throw new NullPointerException("samples");
		}
		// The appended data is read from the buffer's position to its limit. This call does not
		// advance the buffer.
		NResult.check(NSoundBufferAppendData(getHandle(), srcSoundFormat.getValue(), srcStart, srcLength, srcSamples, new NativeSize(srcSamples.remaining()), flags));
	}

	/**
	 * Appends data samples to sound buffer.
	 *
	 * @param srcSoundFormat
	 *           Data source samples format.
	 * @param srcStart
	 *           Start index of the niData.
	 * @param srcArray1
	 *           First dimension data array
	 * @param srcArray2
	 *           Second dimension data array
	 * @param srcLength
	 *           Length of data to append.
	 * @param srcSamples
	 *           Array to read data.
	 * @param srcFlags
	 *           Flags for source data contain additional information of source data contained in
	 *           Samples. Flags formed by combining {@link com.pelnenor.sound.NSound#FLAG_PLANAR_INTERLEAVED} and
	 *           {@link com.pelnenor.sound.NSound#FLAG_ALL_QWORD_ENDIAN} flags.
	 */
	public void append(NSoundFormat srcSoundFormat, int srcStart, Object srcArray1, Object srcArray2, int srcLength, ByteBuffer srcSamples, int srcFlags) {
		if (srcSoundFormat == null) {
			throw new NullPointerException("soundFormat");
		}
		if (srcSamples == null) {
			throw new NullPointerException("samples");
		}
		// The two wrappers are nested so that the first is still disposed if creating the second
		// throws.
		NArray narray1 = NArray.fromArray(srcArray1);
		try {
			NArray narray2 = NArray.fromArray(srcArray2);
			try {
				// The source buffer is sized by remaining(), and the two temporary arrays are
				// passed alongside it.
				NResult.check(NSoundBufferAppendDataEx(getHandle(), srcSoundFormat.getValue(), srcStart, toHandle(narray1), toHandle(narray2), srcLength, srcSamples, new NativeSize(srcSamples.remaining()), srcFlags));
			} finally {
				narray2.dispose();
			}
		} finally {
			narray1.dispose();
		}
	}

	/**
	 * Clears current sound buffer.
	 */
	public void clear() {
		NResult.check(NSoundBufferClear(getHandle()));
	}

	/**
	 * Copies raw data samples to this sound buffer.
	 *
	 * @param srcSoundFormat
	 *           The sound format of source samples
	 * @param srcStart
	 *           The zero-based starting index of the sample in source data samples.
	 * @param srcLength
	 *           The number of samples to read from source data samples.
	 * @param srcSamples
	 *           The source byteBuffer contains source data samples.
	 * @param dstOffset
	 *           Offset in destination samples where data will be copied.
	 */
	public void copyFrom(NSoundFormat srcSoundFormat, int srcStart, int srcLength, ByteBuffer srcSamples, int dstOffset) {
		// srcFlags defaults to 0.
		copyFrom(srcSoundFormat, srcStart, srcLength, srcSamples, dstOffset, 0);
	}

	/**
	 * Copies raw data samples to this sound buffer.
	 *
	 * @param srcSoundFormat
	 *           The sound format of source samples
	 * @param srcStart
	 *           The zero-based starting index of the sample in source data samples.
	 * @param srcLength
	 *           The number of samples to read from source data samples.
	 * @param srcSamples
	 *           The source byteBuffer contains source data samples.
	 * @param dstOffset
	 *           Offset in destination samples where data will be copied.
	 * @param srcFlags
	 *           Flags for source data contain additional information of source data contained in
	 *           <em>srcSamples</em>. Flags formed by combining {@link NSound#FLAG_PLANAR_INTERLEAVED} and
	 *           {@link NSound#FLAG_ALL_QWORD_ENDIAN} flags.
	 */
	public void copyFrom(NSoundFormat srcSoundFormat, int srcStart, int srcLength, ByteBuffer srcSamples, int dstOffset, int srcFlags) {
		if (srcSoundFormat == null) {
			throw new NullPointerException("srcSoundFormat");
		}
		if (srcSamples == null) {
			throw new NullPointerException("srcSamples");
		}
		// The byte size comes from remaining(), so only the bytes after position are visible to
		// the native copy.
		NResult.check(NSoundBufferCopyFromData(getHandle(), srcSoundFormat.getValue(), srcStart, srcLength, srcSamples, new NativeSize(srcSamples.remaining()), dstOffset, srcFlags));
	}

	/**
	 * Copies raw data samples to this sound buffer.
	 *
	 * @param srcSoundFormat
	 *           The sound format of source samples
	 * @param srcStart
	 *           The zero-based starting index of the sample in source data samples.
	 * @param srcLength
	 *           The number of samples to read from source data samples.
	 * @param srcSamples
	 *           The source byteBuffer contains source data samples.
	 * @param dstOffset
	 *           Offset in destination samples where data will be copied.
	 * @param dstStart
	 *           The zero-based starting index of the sample in this sound buffer, at which copying
	 *           should start.
	 * @param dstLength
	 *           The number of samples to write to this sound buffer from source source data samples.
	 */
	public void copyFrom(NSoundFormat srcSoundFormat, int srcStart, int srcLength, ByteBuffer srcSamples, int dstOffset, int dstStart, int dstLength) {
		// srcFlags defaults to 0.
		copyFrom(srcSoundFormat, srcStart, srcLength, srcSamples, dstOffset, dstStart, dstLength, 0);
	}

	/**
	 * Copies raw data samples to this sound buffer.
	 *
	 * @param srcSoundFormat
	 *           The sound format of source samples
	 * @param srcStart
	 *           The zero-based starting index of the sample in source data samples.
	 * @param srcLength
	 *           The number of samples to read from source data samples.
	 * @param srcSamples
	 *           The source byteBuffer contains source data samples.
	 * @param dstOffset
	 *           Offset in destination samples where data will be copied.
	 * @param dstStart
	 *           The zero-based starting index of the sample in this sound buffer, at which copying
	 *           should start.
	 * @param dstLength
	 *           The number of samples to write to this sound buffer from source source data samples.
	 * @param srcFlags
	 *           Flags for source data contain additional information of source data contained in
	 *           <em>srcSamples</em>. Flags formed by combining {@link NSound#FLAG_PLANAR_INTERLEAVED} and
	 *           {@link NSound#FLAG_ALL_QWORD_ENDIAN} flags.
	 */
	public void copyFrom(NSoundFormat srcSoundFormat, int srcStart, int srcLength, ByteBuffer srcSamples, int dstOffset, int dstStart, int dstLength, int srcFlags) {
		if (srcSoundFormat == null) {
			throw new NullPointerException("srcSoundFormat");
		}
		if (srcSamples == null) {
			throw new NullPointerException("srcSamples");
		}
		// The byte size of the source covers the bytes from position to limit.
		NResult.check(NSoundBufferCopyFromDataPart(getHandle(), srcSoundFormat.getValue(), srcStart, srcLength, srcSamples, new NativeSize(srcSamples.remaining()), dstOffset, dstStart, dstLength, srcFlags));
	}

	/**
	 * Copies raw data samples to this sound buffer for various sample types like 8, 16, 32 and 64 bit(s) with
	 * signed or unsigned values.
	 * <p>
	 * Important:
	 * <blockquote> If bit depth of source sound format is not equal to bit depth of destination sound
	 * format then resulting copied values will be scaled. Float and double sample values are
	 * floating points values represented in range +-1.0, other integral types are integers. If source
	 * is floating point, then destination will be scaled as sample value * 2 ^ (dstRealBitDepth - 1).
	 * (2 ^ (dstRealBitDepth - 1)) - 1); If destination is floating point, then source will be scaled
	 * as sample value / (2 ^ (srcRealBitDepth - 1)); If destination sound format have more bits per
	 * whole sample then the provided will be aligned to proper bitrate and scaled in according to
	 * upper statements.
	 * </blockquote>
	 * </p>
	 *
	 * @param srcSoundFormat
	 *           The sound format of source samples
	 * @param srcStart
	 *           The zero-based starting index of the sample in source data samples.
	 * @param srcArray1
	 *           First array of source samples
	 * @param srcArray2
	 *           Second array of source samples
	 * @param srcLength
	 *           The number of samples to read from source data samples.
	 * @param srcSamples
	 *           The source byteBuffer contains source data samples.
	 * @param dstOffset
	 *           Offset in destination samples where data will be copied.
	 * @param dstStart
	 *           The zero-based starting index of the sample in this sound buffer, at which copying
	 *           should start.
	 * @param dstLength
	 *           The number of samples to write to this sound buffer from source source data samples.
	 * @param srcFlags
	 *           Flags for source data contain additional information of source data contained in
	 *           <em>srcSamples</em>. Flags formed by combining {@link NSound#FLAG_PLANAR_INTERLEAVED} and
	 *           {@link NSound#FLAG_ALL_QWORD_ENDIAN} flags.
	 */
	public void copyFrom(NSoundFormat srcSoundFormat, int srcStart, Object srcArray1, Object srcArray2, int srcLength, ByteBuffer srcSamples, int dstOffset, int dstStart, int dstLength, int srcFlags) {
		if (srcSoundFormat == null) {
			throw new NullPointerException("srcSoundFormat");
		}
		if (srcSamples == null) {
			throw new NullPointerException("srcSamples");
		}
		// The nested try/finally blocks guarantee that both temporary native arrays are disposed
		// on every exit path.
		NArray narray1 = NArray.fromArray(srcArray1);
		try {
			NArray narray2 = NArray.fromArray(srcArray2);
			try {
				NResult.check(NSoundBufferCopyFromDataPartEx(getHandle(), srcSoundFormat.getValue(), srcStart, toHandle(narray1), toHandle(narray2), srcLength, srcSamples, new NativeSize(srcSamples.remaining()), dstOffset, dstStart, dstLength, srcFlags));
			} finally {
				narray2.dispose();
			}
		} finally {
			narray1.dispose();
		}
	}

	/**
	 * Copies raw data samples from this sound buffer.
	 *
	 * @param srcStart
	 *           The zero-based starting index of the sample in source data samples.
	 * @param dstSoundFormat
	 *           The sound format of destination samples
	 * @param dstLength
	 *           The number of samples to copy to target data samples.
	 * @param dstOffset
	 *           Offset in destination samples where data will be copied.
	 * @param dstSamples
	 *           destination byteBuffer where copied target data samples will be placed.
	 * @param datLengthCopied
	 *           The number of samples to copy to destination data samples.
	 * @param dataLength
	 *           The number of samples to copy to destination data samples.
	 */
	public void copyTo(int srcStart, NSoundFormat dstSoundFormat, int dstLength, int dstOffset, ByteBuffer dstSamples, int datLengthCopied, int dataLength) {
		// Flags default to 0.
		copyTo(srcStart, dstSoundFormat, dstLength, dstOffset, dstSamples, datLengthCopied, dataLength, 0);
	}

	/**
	 * Copies raw data samples from this sound buffer.
	 *
	 * @param srcStart
	 *           The zero-based starting index of the sample in source data samples.
	 * @param dstSoundFormat
	 *           The sound format of destination samples
	 * @param dstLength
	 *           The number of samples to copy to target data samples.
	 * @param dstOffset
	 *           Offset in destination samples where data will be copied.
	 * @param dstSamples
	 *           destination byteBuffer where copied target data samples will be placed.
	 * @param datLengthCopied
	 *           The number of samples to copy to destination data samples.
	 * @param dataLength
	 *           The number of samples to copy to destination data samples.
	 * @param flags
	 *           Flags for destination data samples contain additional information of destination
	 *           data, whereas destination byteBuffer should be filled. Flags formed by combining
	 *           {@link NSound#FLAG_PLANAR_INTERLEAVED} and {@link NSound#FLAG_ALL_QWORD_ENDIAN} flags.
	 */
	public void copyTo(int srcStart, NSoundFormat dstSoundFormat, int dstLength, int dstOffset, ByteBuffer dstSamples, int datLengthCopied, int dataLength, int flags) {
		if (dstSoundFormat == null) {
			throw new NullPointerException("dstSoundFormat");
		}
		if (dstSamples == null) {
			throw new NullPointerException("dstSamples");
		}
		// The destination capacity offered to the native side is remaining(), so bytes before
		// position are never written.
		NResult.check(NSoundBufferCopyToDataPart(getHandle(), srcStart, dstSoundFormat.getValue(), dstLength, dstOffset, dstSamples, new NativeSize(dstSamples.remaining()), datLengthCopied, dataLength, flags));
	}

	/**
	 * Copies data from this sound buffer for various sample types like 8, 16, 32 and 64 bit(s) with
	 * signed or unsigned values.
	 * <p>
	 * Important:
	 * <blockquote> If bit depth of source sound format is not equal to bit depth of destination sound
	 * format then resulting copied values will be scaled. Float and double sample values are
	 * floating points values represented in range +-1.0 other integral types are integers. If source
	 * is floating point, then destination will be scaled as sample value * 2 ^ (dstRealBitDepth - 1).
	 * (2 ^ (dstRealBitDepth - 1)) - 1); If destination is floating point, then source will be scaled
	 * as sample value / (2 ^ (srcRealBitDepth - 1)); If destination sound format have more bits per
	 * whole sample then the provided will be aligned to proper bitrate and scaled in according to
	 * upper statements.
	 * </blockquote>
	 * </p>
	 *
	 * @param srcStart
	 *           The zero-based starting index of the sample in source data samples.
	 * @param dstSoundFormat
	 *           The sound format of destination samples
	 * @param dstLength
	 *           The number of samples to copy to target data samples.
	 * @param dstOffset
	 *           Offset in destination samples where data will be copied.
	 * @param srcArray1
	 *           First array of source samples
	 * @param srcArray2
	 *           Second array of source samples
	 * @param dstSamples
	 *           destination byteBuffer where copied target data samples will be placed.
	 * @param datLengthCopied
	 *           The number of samples to copy to destination data samples.
	 * @param dataLength
	 *           The number of samples to copy to destination data samples.
	 * @param flags
	 *           Flags for destination data samples contain additional information of destination
	 *           data, whereas destination byteBuffer should be filled. Flags formed by combining
	 *           {@link NSound#FLAG_PLANAR_INTERLEAVED} and {@link NSound#FLAG_ALL_QWORD_ENDIAN} flags.
	 */
	public void copyTo(int srcStart, NSoundFormat dstSoundFormat, int dstLength, Object srcArray1, Object srcArray2, int dstOffset, ByteBuffer dstSamples, int datLengthCopied, int dataLength, int flags) {
		if (dstSoundFormat == null) {
			throw new NullPointerException("dstSoundFormat");
		}
		if (dstSamples == null) {
			throw new NullPointerException("dstSamples");
		}
		// Both wrappers are disposed in reverse order of creation, including when the native copy
		// reports an error.
		NArray narray1 = NArray.fromArray(srcArray1);
		try {
			NArray narray2 = NArray.fromArray(srcArray2);
			try {
				NResult.check(NSoundBufferCopyToDataPartEx(getHandle(), srcStart, dstSoundFormat.getValue(), dstLength, toHandle(narray1), toHandle(narray2), dstOffset, dstSamples, new NativeSize(dstSamples.remaining()), datLengthCopied, dataLength, flags));
			} finally {
				narray2.dispose();
			}
		} finally {
			narray1.dispose();
		}
	}

	/**
	 * Copies samples from this sound buffer to destination sound buffer.
	 *
	 * @param dstSoundBuffer
	 *           destination sound buffer copy to.
	 * @param dstIndex
	 *           target position
	 */
	public void copyTo(NSoundBuffer dstSoundBuffer, int dstIndex) {
		if (dstSoundBuffer == null) {
			throw new NullPointerException("dstSoundBuffer");
		}
		// dstIndex is passed in the slot that the native declaration names srcFlags.
		NResult.check(NSoundBufferCopyTo(getHandle(), dstSoundBuffer.getHandle(), dstIndex));
	}

	/**
	 * Copies data from this sound buffer.
	 * <p>
	 * Important:
	 * <blockquote> If bit depth of source sound format is not equal to bit depth of destination sound
	 * format then resulting copied values will be scaled. Float and double sample values are
	 * floating points values represented in range +-1.0 other integral types are integers. If source
	 * is floating point, then destination will be scaled as sample value * 2 ^ (dstRealBitDepth - 1).
	 * (2 ^ (dstRealBitDepth - 1)) - 1); If destination is floating point, then source will be scaled
	 * as sample value / (2 ^ (srcRealBitDepth - 1));
	 * </blockquote>
	 * </p>
	 *
	 * @param dstSoundFormat
	 *           The sound format of destination samples
	 * @param dstStart
	 *           The zero-based starting index of the sample in destination data samples.
	 * @param dstLength
	 *           The number of samples to copy to target data samples.
	 * @param dstSamples
	 *           destination byteBuffer where copied target data samples will be placed.
	 * @param srcStart
	 *           The zero-based starting index of the sample in this sound buffer.
	 */
	public void copyTo(NSoundFormat dstSoundFormat, int dstStart, int dstLength, ByteBuffer dstSamples, int srcStart) {
		// Flags default to 0.
		copyTo(dstSoundFormat, dstStart, dstLength, dstSamples, srcStart, 0);
	}

	/**
	 * Copies data from this sound buffer.
	 * <p>
	 * Important:
	 * <blockquote> If bit depth of source sound format is not equal to bit depth of destination sound
	 * format then resulting copied values will be scaled. Float and double sample values are
	 * floating points values represented in range +-1.0 other integral types are integers. If source
	 * is floating point, then destination will be scaled as sample value * 2 ^ (dstRealBitDepth - 1).
	 * (2 ^ (dstRealBitDepth - 1)) - 1); If destination is floating point, then source will be scaled
	 * as sample value / (2 ^ (srcRealBitDepth - 1));
	 * </blockquote>
	 * </p>
	 *
	 * @param dstSoundFormat
	 *           The sound format of destination samples
	 * @param dstStart
	 *           The zero-based starting index of the sample in destination data samples.
	 * @param dstLength
	 *           The number of samples to copy to target data samples.
	 * @param dstSamples
	 *           destination byteBuffer where copied target data samples will be placed.
	 * @param srcStart
	 *           The zero-based starting index of the sample in this sound buffer.
	 * @param flags
	 *           Flags for destination data samples contain additional information of destination
	 *           data, whereas destination byteBuffer should be filled. Flags formed by combining
	 *           {@link NSound#FLAG_PLANAR_INTERLEAVED} and {@link NSound#FLAG_ALL_QWORD_ENDIAN} flags.
	 */
	public void copyTo(NSoundFormat dstSoundFormat, int dstStart, int dstLength, ByteBuffer dstSamples, int srcStart, int flags) {
		if (dstSoundFormat == null) {
			throw new NullPointerException("dstSoundFormat");
		}
		if (dstSamples == null) {
			throw new NullPointerException("dstSamples");
		}
		// Writes are limited to the bytes between dstSamples' position and limit.
		NResult.check(NSoundBufferCopyToData(getHandle(), dstSoundFormat.getValue(), dstStart, dstLength, dstSamples, new NativeSize(dstSamples.remaining()), srcStart, flags));
	}

	/**
	 * Copies a part of this sound buffer into a new sound buffer.
	 *
	 * @param index
	 *           Start position
	 * @param count
	 *           The number of samples to copy
	 * @return The copied sound buffer.
	 */
	public NSoundBuffer crop(int index, int count) {
		HNObjectByReference copiedSoundBuffer = new HNObjectByReference();
		// The cropped samples are returned as a new buffer owned by the caller. This buffer is
		// passed in unchanged.
		NResult.check(NSoundBufferCrop(getHandle(), index, count, copiedSoundBuffer));
		HNObject handle = copiedSoundBuffer.getValue();
		try {
			NSoundBuffer value = fromHandle(handle, NSoundBuffer.class);
			handle = null;
			return value;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Gets the number of samples that can be stored without relocating this sound buffer
	 *
	 * @return Available capacity.
	 */
	public int getCapacity() {
		IntByReference capacity = new IntByReference();
		NResult.check(NSoundBufferGetCapacity(getHandle(), capacity));
		return capacity.getValue();
	}

	/**
	 * Gets the number of samples in this sound Buffer
	 *
	 * @return The number of samples in this sound Buffer.
	 */
	public int getLength() {
		IntByReference length = new IntByReference();
		NResult.check(NSoundBufferGetLength(getHandle(), length));
		return length.getValue();
	}

	/**
	 * Gets the size of samples in the buffer in bytes.
	 *
	 * @return The size of samples in the buffer in bytes.
	 */
	public long getLongSamplesSize() {
		NativeSizeByReference samplesSize = new NativeSizeByReference();
		NResult.check(NSoundBufferGetSamplesSize(getHandle(), samplesSize));
		// A size that does not fit a signed long reads as negative here. It is rejected instead of
		// being returned as a bogus length.
		long size = samplesSize.getValue().longValue();
		if (size < 0) {
			throw new ArithmeticException();
		}
		return size;
	}

	/**
	 * Returns maximum values of this sound's samples for each channel represented as MRA sound
	 * buffer.
	 * <p>
	 * Attention: Max values representing as floating point values for floating sounds and signed integers
	 * for integral valued sounds. Bit depth of max values are same as bit depth of sound.
	 * </p>
	 *
	 * @return Maximum values of this sound's samples for each channel
	 */
	public final Object getMaxValue() {
		HNObjectByReference maxValueArray = new HNObjectByReference();
		NResult.check(NSoundBufferGetMaxValue(getHandle(), maxValueArray));
		HNObject handle = maxValueArray.getValue();
		try {
			// Ownership moves to the NArray wrapper before conversion. If fromHandle throws, the
			// outer finally still unrefs the raw handle.
			NArray narray = fromHandle(handle, NArray.class);
			handle = null;
			try {
				// The Java array is produced before the NArray is disposed, so the returned object
				// stays usable afterwards. It holds one value per channel.
				return narray.toArray();
			} finally {
				narray.dispose();
			}
		} finally {
			unref(handle);
		}
	}

	/**
	 * Returns minimum values of this sound's samples for each channel represented as MRA sound
	 * buffer.
	 * <p>
	 * Attention: Min values representing as floating point values for floating sounds and signed integers
	 * for integral valued sounds. Bit depth of min values are same as bit depth of sound.
	 * </p>
	 *
	 * @return Minimum values of this sound's samples for each channel
	 */
	public final Object getMinValue() {
		HNObjectByReference minValueArray = new HNObjectByReference();
		NResult.check(NSoundBufferGetMinValue(getHandle(), minValueArray));
		HNObject handle = minValueArray.getValue();
		try {
			// This follows the same handoff as getMaxValue: wrap, clear the local, convert, then
			// dispose.
			NArray narray = fromHandle(handle, NArray.class);
			handle = null;
			try {
				return narray.toArray();
			} finally {
				narray.dispose();
			}
		} finally {
			unref(handle);
		}
	}

	/**
	 * Returns a sample at the specified index.
	 * <p>
	 * Attention: Values representing as floating point values for floating formats and signed integers
	 * for integral valued formats. Bit depth of values are same as bit depth of format.
	 * </p>
	 *
	 * @param index
	 *           The index
	 * @return Array of sample values at specified index
	 */
	public final Object getSample(int index) {
		HNObjectByReference sampleValuesArray = new HNObjectByReference();
		NResult.check(NSoundBufferGetSample(getHandle(), index, sampleValuesArray));
		HNObject handle = sampleValuesArray.getValue();
		try {
			// The handle is wrapped and cleared so the outer finally does not release it twice.
			// The inner finally disposes the array after toArray has copied the per-channel
			// values.
			NArray narray = fromHandle(handle, NArray.class);
			handle = null;
			try {
				return narray.toArray();
			} finally {
				narray.dispose();
			}
		} finally {
			unref(handle);
		}
	}

	/**
	 * Gets the sample rate of sound buffer
	 *
	 * @return The sample rate of sound buffer.
	 */
	public int getSampleRate() {
		IntByReference sampleRate = new IntByReference();
		NResult.check(NSoundBufferGetSampleRate(getHandle(), sampleRate));
		return sampleRate.getValue();
	}

	/**
	 * Gets the buffer containing samples.
	 *
	 * @return The buffer containing samples.
	 */
	public final NBuffer getSamples() {
		HNObjectByReference samplesBuffer = new HNObjectByReference();
		NResult.check(NSoundBufferGetSamplesN(getHandle(), samplesBuffer));
		HNObject handle = samplesBuffer.getValue();
		try {
			// The returned NBuffer owns its own reference, handed over from the local handle.
			NBuffer value = fromHandle(handle, NBuffer.class);
			handle = null;
			return value;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Gets the size of samples in the buffer in bytes.
	 *
	 * @return The size of samples in the buffer in bytes.
	 */
	public int getSamplesSize() {
		long size = getLongSamplesSize();
		// This narrows the byte count for int callers. A size of 3,000,000,000 exceeds
		// Integer.MAX_VALUE (2,147,483,647), so it throws instead of wrapping to a negative int.
		if (size > Integer.MAX_VALUE) {
			throw new ArithmeticException();
		}
		return (int) size;
	}

	/**
	 * Gets SoundFormat containing sound format of samples in sound buffer.
	 *
	 * @return SoundFormat containing sound format of samples in sound buffer.
	 */
	public NSoundFormat getSoundFormat() {
		IntByReference soundFormat = new IntByReference();
		NResult.check(NSoundBufferGetSoundFormat(getHandle(), soundFormat));
		// The native format code is wrapped in a new NSoundFormat on each call, so two calls never
		// return the same instance.
		return new NSoundFormat(soundFormat.getValue());
	}

	/**
	 * Saves soundBuffer into memory.
	 *
	 * @param options
	 *           The codec-specific options, see NBasicFormatCodecOptions class and it
	 *           subclasses.
	 * @return Memory buffer containing the saved sound buffer.
	 */
	public NBuffer save(NObject options) {
		// Flags default to 0.
		return save(options, 0);
	}

	/**
	 * Saves soundBuffer into memory.
	 *
	 * @param options
	 *           The codec-specific options, see NBasicFormatCodecOptions class and it
	 *           subclasses.
	 * @param flags
	 *           Reserved flags, should be 0
	 * @return Memory buffer containing the saved sound buffer.
	 */
	public NBuffer save(NObject options, int flags) {
		HNObjectByReference memoryBuffer = new HNObjectByReference();
		// Options may be null and are converted with toHandle.
		NResult.check(NSoundBufferSaveToMemoryN(getHandle(), toHandle(options), flags, memoryBuffer));
		HNObject handle = memoryBuffer.getValue();
		try {
			NBuffer value = fromHandle(handle, NBuffer.class);
			handle = null;
			return value;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Saves soundBuffer into stream in codecs own format.
	 *
	 * @param stream
	 *           The stream to store sound buffer data.
	 * @param options
	 *           The codec-specific options, see NBasicFormatCodecOptions class and it
	 *           subclasses.
	 * @throws IOException
	 *            if I/O error occurs.
	 */
	public final void save(NStream stream, NObject options) throws IOException {
		// Flags default to 0.
		save(stream, options, 0);
	}

	/**
	 * Saves soundBuffer into stream in codecs own format.
	 *
	 * @param stream
	 *           The stream to store sound buffer data.
	 * @param options
	 *           The codec-specific options, see NBasicFormatCodecOptions class and it
	 *           subclasses.
	 * @param flags
	 *           Reserved flags, should be 0
	 * @throws IOException
	 *            if I/O error occurs.
	 */
	public final void save(NStream stream, NObject options, int flags) throws IOException {
		if (stream == null) {
			throw new NullPointerException("stream");
		}
		// Write errors are checked in stages, so they propagate as IOException rather than as an
		// unchecked error.
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NSoundBufferSaveToStream(getHandle(), stream.getHandle(), toHandle(options), flags))));
	}

	/**
	 * Saves sound buffer into specified file, format automatically deducted by file name extension.
	 *
	 * @param fileName
	 *           The file name.
	 * @throws IOException
	 *            if I/O error occurs.
	 */
	public final void save(String fileName) throws IOException {
		// Options are passed as null, which leaves the output format to be chosen from the file
		// name extension.
		save(fileName, null, 0);
	}

	/**
	 * Saves sound buffer into specified file, format automatically deducted by file name extension.
	 *
	 * @param fileName
	 *           The file name.
	 * @param options
	 *           The codec specific options.
	 * @param flags
	 *           Reserved flags for future use, should be 0
	 * @throws IOException
	 *            if I/O error occurs.
	 */
	public final void save(String fileName, NObject options, int flags) throws IOException {
		NStringWrapper wrappedFileName = new NStringWrapper(fileName);
		try {
			// The file name wrapper is released only after the native save returns, whether or not
			// the save succeeded.
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NSoundBufferSaveToFileN(getHandle(), wrappedFileName.getHandle(), toHandle(options), flags))));
		} finally {
			wrappedFileName.dispose();
		}
	}

	/**
	 * Sets the number of samples that can be stored without relocating this sound buffer
	 *
	 * @param capacity
	 *           Capacity.
	 */
	public void setCapacity(int capacity) {
		// The native side validates the requested capacity. Any rejection surfaces as an exception
		// from check.
		NResult.check(NSoundBufferSetCapacity(getHandle(), capacity));
	}

	/**
	 * Sets the number of samples stored in this sound Buffer
	 *
	 * @param length
	 *           Length
	 */
	public void setLength(int length) {
		// The new length is validated by the native call, and any error is thrown by check.
		NResult.check(NSoundBufferSetLength(getHandle(), length));
	}

	/**
	 * Sets maximum values of currentSoundBuffer samples for each channel with specified values in
	 * MRA soundBuffer.
	 *
	 * @param maxValueArray
	 *           The MRA soundBuffer of max values.
	 */
	public final void setMaxValue(Object maxValueArray) {
		// The Java array is converted into a temporary native array for the duration of the call.
		// It is disposed whether or not the native call fails.
		NArray narray = NArray.fromArray(maxValueArray);
		try {
			NResult.check(NSoundBufferSetMaxValue(getHandle(), toHandle(narray)));
		} finally {
			narray.dispose();
		}
	}

	/**
	 * Sets minimum values of currentSoundBuffer samples for each channel with specified values in
	 * MRA soundBuffer.
	 *
	 * @param minValueArray
	 *           The MRA soundBuffer of min values.
	 */
	public final void setMinValue(Object minValueArray) {
		// The temporary native array lives only for this call and is released in the finally
		// block, even on error.
		NArray narray = NArray.fromArray(minValueArray);
		try {
			NResult.check(NSoundBufferSetMinValue(getHandle(), toHandle(narray)));
		} finally {
			narray.dispose();
		}
	}

	/**
	 * Sets the value of sample at specified index.
	 * <p>
	 * Attention: Values representing as floating point values for floating sound buffer and signed integers
	 * for integral sound buffer values. Bit depth of values are same as bit depth of format.
	 * </p>
	 *
	 * @param index
	 *           The index of sample
	 * @param sampleValuesArray
	 *           Array of sample values
	 */
	public final void setSample(int index, Object sampleValuesArray) {
		// The sample values go through a temporary native array that is disposed after the call,
		// whatever its result.
		NArray narray = NArray.fromArray(sampleValuesArray);
		try {
			NResult.check(NSoundBufferSetSample(getHandle(), index, toHandle(narray)));
		} finally {
			narray.dispose();
		}
	}
}
