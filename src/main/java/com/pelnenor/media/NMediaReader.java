/*
 * Reads timed audio and video samples from a media source. The source can be an NMediaSource, a
 * file name or a URL, reading is limited to the requested media types, and the source can be
 * treated as live. Constructors funnel into two create helpers that call a native creator and hand
 * the resulting handle to the base class. After creation, start, pause and stop drive the reader,
 * and readAudioSample and readVideoSample each return a ReadResult holding one sample with its
 * timestamp and duration. Times cross the native boundary through NTypes.toDuration and
 * toNativeDuration.
 */
package com.pelnenor.media;

import com.pelnenor.images.NImage;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.sound.NSoundBuffer;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.io.IOException;
import java.net.URI;
import java.util.EnumSet;

/**
 * Reads audio and image samples from a media source.
 */
public final class NMediaReader extends NObject {

	static {
		// Binds the natives to the NMedia library before any reader can be created.
		Native.register(NMediaReader.class, NMedia.NATIVE_LIBRARY);

		// Registers the type callback and a handle factory that wraps with ref false; the related
		// source, format, sound buffer and image classes are passed to the same call.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference type) {
				return NMediaReaderTypeOf(type);
			}
		}, NMediaReader.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NMediaReader(handle, false);
			}
		}, NMediaSource.class, NMediaFormat.class, NSoundBuffer.class, NImage.class);
	}

	private static native int NMediaReaderGetLength(HNObject mediaReader, LongByReference value);

	private static native int NMediaReaderGetPosition(HNObject mediaReader, LongByReference value);

	private static native int NMediaReaderGetSource(HNObject mediaReader,
			HNObjectByReference source);

	private static native int NMediaReaderGetState(HNObject mediaReader, IntByReference value);

	private static native int NMediaReaderIsLive(HNObject mediaReader, BooleanByReference value);

	private static native int NMediaReaderPause(HNObject mediaReader);

	private static native int NMediaReaderReadAudioSample(HNObject mediaReader,
			HNObject unusedActualEnd, HNObject unusedDiscontinuity, HNObjectByReference sample);

	private static native int NMediaReaderReadAudioSample(HNObject mediaReader,
			LongByReference timeStamp, LongByReference duration, HNObjectByReference sample);

	private static native int NMediaReaderReadVideoSample(HNObject mediaReader,
			HNObject unusedActualEnd, HNObject unusedDiscontinuity, HNObjectByReference sample);

	private static native int NMediaReaderReadVideoSample(HNObject mediaReader,
			LongByReference timeStamp, LongByReference duration, HNObjectByReference sample);

	private static native int NMediaReaderSetPosition(HNObject mediaReader, long value);

	private static native int NMediaReaderStart(HNObject mediaReader);

	private static native int NMediaReaderStop(HNObject mediaReader);

	private static native int NMediaReaderTypeOf(HNObjectByReference type);

	private static native int NMediaReaderCreate(HNObject source, int types, boolean live,
			int liveWaitTime, HNObjectByReference reader);

	private static native int NMediaReaderCreateFromFileN(HNString fileName, int types,
			boolean live, int liveWaitTime, HNObjectByReference reader);

	private static native int NMediaReaderCreateFromUrlN(HNString url, int types, boolean live,
			int liveWaitTime, HNObjectByReference reader);

	/**
	 * Throws NullPointerException("source") before any native call. NTypes.getValue packs the
	 * media type set into one int.
	 */
	private static HNObject create(NMediaSource source, EnumSet<NMediaType> types, boolean live,
			int liveWaitTime) {
		if (source == null) {
			throw new NullPointerException("source");
		}
		HNObjectByReference handle = new HNObjectByReference();
		NResult.check(NMediaReaderCreate(source.getHandle(), NTypes.getValue(types), live,
				liveWaitTime, handle));
		return handle.getValue();
	}

	/**
	 * isUrl chooses between the URL and the file native creator, and both receive the same packed
	 * types, live flag and wait time. The name wrapper is disposed in finally, so it is released
	 * even when a check throws.
	 */
	private static HNObject create(String fileName, boolean isUrl, EnumSet<NMediaType> types,
			boolean live, int liveWaitTime) throws IOException {
		HNObjectByReference handle = new HNObjectByReference();
		NStringWrapper fileNameWrapper = new NStringWrapper(fileName);
		try {
			// The same chain of NResult checks (checkUnchecked, then checkIO, then checkAll) is
			// applied to whichever creator runs.
			NResult.checkAll(isUrl ?
					NResult
							.checkIO(NResult.checkUnchecked(NMediaReaderCreateFromUrlN(fileNameWrapper
									.getHandle(), NTypes.getValue(types), live, liveWaitTime,
									handle))) :
					NResult
							.checkIO(NResult.checkUnchecked(NMediaReaderCreateFromFileN(fileNameWrapper
									.getHandle(), NTypes.getValue(types), live, liveWaitTime,
									handle))));
		} finally {
			fileNameWrapper.dispose();
		}
		return handle.getValue();
	}

	public static NType nativeTypeOf() {
		HNObjectByReference typeRef = new HNObjectByReference();
		NResult.check(NMediaReaderTypeOf(typeRef));
		HNObject handle = typeRef.getValue();
		NType type;
		try {
			// If wrapping fails, the type handle is released and the error is rethrown.
			type = NObject.fromHandle(handle, true, true, NType.class);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
		return type;
	}

	/**
	 * Throws NullPointerException("url") for a null URI, so it never reaches the native creator;
	 * otherwise returns the URI's string form.
	 */
	private static String urlToString(URI url) {
		if (url == null) {
			throw new NullPointerException("url");
		}
		return url.toString();
	}

	/**
	 * Holds one read sample with its timing. Only one of image and soundBuffer is set, depending
	 * on which constructor built the result, and the other stays null.
	 */
	public static final class ReadResult {

		private long duration;
		private NImage image;
		private NSoundBuffer soundBuffer;
		private long timeStamp;

		/**
		 * Used by readVideoSample, so soundBuffer stays null.
		 */
		private ReadResult(NImage image, long timeStamp, long duration) {
			this.image = image;
			this.timeStamp = timeStamp;
			this.duration = duration;
		}

		/**
		 * Used by readAudioSample, so image stays null.
		 */
		private ReadResult(NSoundBuffer soundBuffer, long timeStamp, long duration) {
			this.soundBuffer = soundBuffer;
			this.timeStamp = timeStamp;
			this.duration = duration;
		}

		public long getDuration() {
			return duration;
		}

		public NImage getImage() {
			return image;
		}

		public NSoundBuffer getSoundBuffer() {
			return soundBuffer;
		}

		public long getTimeStamp() {
			return timeStamp;
		}
	}

	private NMediaReader(HNObject handle, boolean ref) {
		super(handle, ref);
	}

	/**
	 * Passes a live wait time of 0, as every constructor without a liveWaitTime parameter does.
	 */
	public NMediaReader(NMediaSource source, EnumSet<NMediaType> types, boolean live) {
		super(create(source, types, live, 0), true);
	}

	public NMediaReader(NMediaSource source, EnumSet<NMediaType> types, boolean live,
			int liveWaitTime) {
		super(create(source, types, live, liveWaitTime), true);
	}

	/**
	 * Always uses the file creator; to open a URL given as a String, use the constructors that
	 * take isUrl.
	 */
	public NMediaReader(String fileName, EnumSet<NMediaType> types, boolean live)
			throws IOException {
		super(create(fileName, false, types, live, 0), true);
	}

	public NMediaReader(String fileName, EnumSet<NMediaType> types, boolean live, int liveWaitTime)
			throws IOException {
		super(create(fileName, false, types, live, liveWaitTime), true);
	}

	/**
	 * With isUrl false the string is opened as a file name, and with true as a URL.
	 */
	public NMediaReader(String url, EnumSet<NMediaType> types, boolean live, boolean isUrl)
			throws IOException {
		super(create(url, isUrl, types, live, 0), true);
	}

	public NMediaReader(String url, EnumSet<NMediaType> types, boolean live, boolean isUrl,
			int liveWaitTime) throws IOException {
		super(create(url, isUrl, types, live, liveWaitTime), true);
	}

	/**
	 * The URI is converted to its string form and always opened with the URL creator.
	 */
	public NMediaReader(URI url, EnumSet<NMediaType> types, boolean live) throws IOException {
		super(create(urlToString(url), true, types, live, 0), true);
	}

	public NMediaReader(URI url, EnumSet<NMediaType> types, boolean live, int liveWaitTime)
			throws IOException {
		super(create(urlToString(url), true, types, live, liveWaitTime), true);
	}

	/**
	 * Returns the length of the media source, in timing units.
	 * @return The length of the media source, in timing units.
	 */
	public long getLength() {
		LongByReference value = new LongByReference();
		NResult.check(NMediaReaderGetLength(getHandle(), value));
		// The native length is converted with NTypes.toDuration, the same unit that getPosition
		// returns and setPosition accepts.
		return NTypes.toDuration(value.getValue());
	}

	/**
	 * Returns the current position of the media reader, in timing units.
	 * @return The current position of the media reader, in timing units.
	 */
	public long getPosition() {
		LongByReference value = new LongByReference();
		NResult.check(NMediaReaderGetPosition(getHandle(), value));
		return NTypes.toDuration(value.getValue());
	}

	/**
	 * Returns the currently reading media source.
	 * @return The currently reading media source.
	 */
	public NMediaSource getSource() {
		HNObjectByReference sourceRef = new HNObjectByReference();
		NResult.check(NMediaReaderGetSource(getHandle(), sourceRef));
		HNObject handle = sourceRef.getValue();
		NMediaSource source;
		try {
			// If wrapping fails, the source handle is released before rethrowing.
			source = fromHandle(handle, true, true, NMediaSource.class);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
		return source;
	}

	/**
	 * Returns the current state of the reader.
	 * @return The current state of the reader.
	 */
	public NMediaState getState() {
		IntByReference value = new IntByReference();
		NResult.check(NMediaReaderGetState(getHandle(), value));
		// The native state code is mapped to the enum through NMediaState.get.
		return NMediaState.get(value.getValue());
	}

	/**
	 * Returns a value indicating whether the readers source is live.
	 * @return Value indicating whether the readers source is live.
	 */
	public boolean isLive() {
		BooleanByReference value = new BooleanByReference();
		NResult.check(NMediaReaderIsLive(getHandle(), value));
		return value.getValue();
	}

	/**
	 * Pauses the reading of the reader.
	 */
	public void pause() {
		NResult.check(NMediaReaderPause(getHandle()));
	}

	/**
	 * Reads an NSoundBuffer that contains an audio sample.
	 * @return The result of sound reading operation.
	 */
	public ReadResult readAudioSample() {
		HNObjectByReference sampleRef = new HNObjectByReference();
		LongByReference timeStamp = new LongByReference();
		LongByReference duration = new LongByReference();
		// After the checked call, sampleRef holds the new sample's handle and the two longs hold
		// the native timestamp and duration.
		NResult.check(NMediaReaderReadAudioSample(getHandle(), timeStamp, duration, sampleRef));
		HNObject handle = sampleRef.getValue();
		try {
			NSoundBuffer soundBuffer = fromHandle(handle, NSoundBuffer.class);
			// Once fromHandle succeeds, clearing handle means the finally passes null rather than
			// the sample handle, leaving the handle to the returned buffer. If fromHandle throws,
			// handle is still set and is released in finally.
			handle = null;
			return new ReadResult(soundBuffer, NTypes.toDuration(timeStamp.getValue()),
					NTypes.toDuration(duration.getValue()));
		} finally {
			unref(handle);
		}
	}

	/**
	 * Reads an NImage that contains a video sample.
	 * @return The result of image reading operation.
	 */
	public ReadResult readVideoSample() {
		HNObjectByReference sampleRef = new HNObjectByReference();
		LongByReference timeStamp = new LongByReference();
		LongByReference duration = new LongByReference();
		NResult.check(NMediaReaderReadVideoSample(getHandle(), timeStamp, duration, sampleRef));
		HNObject handle = sampleRef.getValue();
		try {
			// Same handoff as readAudioSample: the handle is cleared only after NImage wraps it,
			// so a failed wrap releases it in finally.
			NImage image = fromHandle(handle, NImage.class);
			handle = null;
			return new ReadResult(image, NTypes.toDuration(timeStamp.getValue()),
					NTypes.toDuration(duration.getValue()));
		} finally {
			unref(handle);
		}
	}

	/**
	 * Sets the current position of the reader, in timing units. This value has to be zero or
	 * greater.
	 * @param value The current position of the reader, in timing units. This value has to be zero
	 * or greater.
	 */
	public void setPosition(long value) {
		// Negative values are rejected before any native call: -1 throws IllegalArgumentException,
		// while 0 is accepted and converted with NTypes.toNativeDuration.
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		}
		NResult.check(NMediaReaderSetPosition(getHandle(), NTypes.toNativeDuration(value)));
	}

	/**
	 * Starts the reader.
	 */
	public void start() {
		// Start, pause and stop are each a single checked native call; getState shows the
		// resulting state.
		NResult.check(NMediaReaderStart(getHandle()));
	}

	/**
	 * Stops the reading of media.
	 */
	public void stop() {
		NResult.check(NMediaReaderStop(getHandle()));
	}
}
