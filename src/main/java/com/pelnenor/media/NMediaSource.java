package com.pelnenor.media;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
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
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.net.URI;
import java.util.EnumSet;

/**
 * Represents a source of multimedia data.
 */
public final class NMediaSource extends NObject implements Cloneable {

	/**
	 * Each flag occupies its own bit, so flags combine with bitwise OR. For example,
	 * FLAG_DO_NOT_USE_VLC | FLAG_PREFER_DIRECT_SHOW gives 0x24. Zero selects the default
	 * behaviour.
	 */
	public static final int FLAG_DO_NOT_USE_DIRECT_SHOW = 0x00000001;

	public static final int FLAG_DO_NOT_USE_WINDOWS_MEDIA_FOUNDATION = 0x00000002;

	public static final int FLAG_PREFER_DIRECT_SHOW = 0x00000004;

	public static final int FLAG_ALLOW_DUPLICATE_DEVICES = 0x00000008;

	public static final int FLAG_DO_NOT_USE_WINDOWS_MEDIA = 0x00000010;

	public static final int FLAG_DO_NOT_USE_VLC = 0x00000020;

	public static final int FLAG_PREFER_WINDOWS_MEDIA_FOUNDATION = 0x00000040;

	public static final int FLAG_PREFER_WINDOWS_MEDIA = 0x00000080;

	static {
		// This binds the private static native methods of this class to the media library. It must
		// run before any of them is called, which the static initializer guarantees.
		Native.register(NMediaSource.class, NMedia.NATIVE_LIBRARY);
		// This maps the native type to this class, so handles of that type are wrapped as
		// NMediaSource through the factory below.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return NMediaSourceTypeOf(pType);
			}
		}, NMediaSource.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject hHandle) {
				// The wrapper is created with claimHandle false; NObject.fromHandle, which calls this,
				// then claims the handle.
				return new NMediaSource(hHandle, false);
			}
		}, NMediaFormat.class);
	}

	/**
	 * The constructor is private, so instances come only from the registered factory, reached
	 * through fromHandle in the static creators.
	 */
	private NMediaSource(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	private static native int NMediaSourceCreateFromFileN(HNString filePath, int flags, HNObjectByReference phSource);

	private static native int NMediaSourceCreateFromUrlN(HNString url, int flags, HNObjectByReference phSource);

	private static native int NMediaSourceEnumDevices(int mediaType, int flags, PointerByReference phSources, IntByReference pCount);

	private static native int NMediaSourceGetCurrentFormat(HNObject hSource, int mediaType, HNObjectByReference phFormat);

	private static native int NMediaSourceGetDisplayNameN(HNObject hSource, HNStringByReference pDisplayName);

	private static native int NMediaSourceGetFormats(HNObject hSource, int mediaType, PointerByReference phValue, IntByReference pCount);

	private static native int NMediaSourceGetIdN(HNObject hSource, HNStringByReference pId);

	private static native int NMediaSourceGetMediaType(HNObject hSource, IntByReference pMediaType);

	private static native int NMediaSourceSetCurrentFormat(HNObject hSource, int mediaType, HNObject hFormat);

	private static native int NMediaSourceTypeOf(HNObjectByReference phType);

	/**
	 * Enumerates the available media sources of the specified media types.
	 * @param mediaTypes A set of {@link NMediaType media types} to be enumerated.
	 * @return An array of available media sources.
	 */
	public static NMediaSource[] enumDevices(EnumSet<NMediaType> mediaTypes) {
		// Passing flags 0 enumerates with default behaviour.
		return enumDevices(mediaTypes, 0);
	}

	/**
	 * Enumerates the available media sources of the specified media types using specified flags.
	 * @param mediaTypes A set of {@link NMediaType media types} to be enumerated.
	 * @param flags A value that defines how enumeration is performed. The value is made from values in {@link NMediaSource} class.
	 * @return An array of available media sources.
	 */
	public static NMediaSource[] enumDevices(EnumSet<NMediaType> mediaTypes, int flags) {
		PointerByReference phSources = new PointerByReference();
		IntByReference pCount = new IntByReference();
		// The EnumSet is collapsed to a bit mask before the call. For example, {AUDIO, VIDEO}
		// becomes 1 | 2 = 3.
		NResult.check(NMediaSourceEnumDevices(NTypes.getValue(mediaTypes), flags, phSources, pCount));
		Pointer ptr = phSources.getValue();
		int count = pCount.getValue();
		// array stays null if the NObjectArray constructor throws. In that case the finally block
		// releases the raw handles with unrefArray so they do not leak.
		NObjectArray<NMediaSource> array = null;
		try {
			array = new NObjectArray<NMediaSource>(NMediaSource.class, ptr, count);
			return array.getObjectArray();
		} finally {
			if (array == null) {
				unrefArray(ptr, count);
			} else {
				// When the wrapper was built, dispose releases the native array after
				// getObjectArray has produced the Java objects.
				array.dispose();
			}
		}
	}

	/**
	 * Creates a media source by means of a specified file.
	 * @param fileName A file name.
	 * @return Newly created media source instance.
	 */
	public static NMediaSource fromFile(String fileName) throws IOException {
		return fromFile(fileName, 0);
	}

	/**
	 * Creates a media source by means of a specified file using specified flags.
	 * @param fileName A file name.
	 * @param flags A set of flags that controls the way the media source is created. Can be a set of following flags:
	 *          <ul>
	 *          <li>{@link NMediaSource#FLAG_DO_NOT_USE_DIRECT_SHOW} - Do not create Direct Show source.</li>
	 *          <li>{@link NMediaSource#FLAG_DO_NOT_USE_WINDOWS_MEDIA_FOUNDATION} - Do not create Windows Media Foundation source.</li>
	 *          <li>{@link NMediaSource#FLAG_PREFER_DIRECT_SHOW} - Prefer Direct Show source instead of Windows Media Foundation source.</li>
	 *          <li>{@link NMediaSource#FLAG_DO_NOT_USE_VLC} - Do not create VLC source.</li>
	 *          <li>{@link NMediaSource#FLAG_PREFER_WINDOWS_MEDIA} - Prefer Windows Media source instead of Windows Media Foundation source.</li>
	 *          <li>{@link NMediaSource#FLAG_PREFER_WINDOWS_MEDIA_FOUNDATION} - Prefer Windows Media Foundation source instead of Windows Media
	 *          source.</li>
	 *          </ul>
	 * @return Newly created media source instance.
	 */
	public static NMediaSource fromFile(String fileName, int flags) throws IOException {
		final HNObjectByReference phSource = new HNObjectByReference();
		NStringWrapper stringWrapper = new NStringWrapper(fileName);
		try {
			// The native result passes through the unchecked, I/O and general checks in turn, so
			// an I/O failure can surface as the declared IOException.
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NMediaSourceCreateFromFileN(stringWrapper.getHandle(), flags, phSource))));
			HNObject hObject = phSource.getValue();
			try {
				NMediaSource source = fromHandle(hObject, NMediaSource.class);
				// Once the wrapper owns the handle, the local is cleared so the finally block does
				// not release it. If fromHandle throws, unref frees the handle instead.
				hObject = null;
				return source;
			} finally {
				unref(hObject);
			}
		} finally {
			// The native string built for the call is disposed whether creation succeeds or
			// throws.
			stringWrapper.dispose();
		}
	}

	/**
	 * Creates a media source by means of a specified url.
	 * @param url A url.
	 * @return Newly created media source instance.
	 */
	public static NMediaSource fromUrl(String url) throws IOException {
		return fromUrl(url, 0);
	}

	/**
	 * Creates a media source by means of a specified url using specified flags.
	 * @param url A url.
	 * @param flags A set of flags that controls the way the media source is created. Can be a set of following flags:
	 *          <ul>
	 *          <li>{@link NMediaSource#FLAG_DO_NOT_USE_DIRECT_SHOW} - Do not create Direct Show source.</li>
	 *          <li>{@link NMediaSource#FLAG_DO_NOT_USE_WINDOWS_MEDIA_FOUNDATION} - Do not create Windows Media Foundation source.</li>
	 *          <li>{@link NMediaSource#FLAG_PREFER_DIRECT_SHOW} - Prefer Direct Show source instead of Windows Media Foundation source.</li>
	 *          <li>{@link NMediaSource#FLAG_DO_NOT_USE_VLC} - Do not create VLC source.</li>
	 *          <li>{@link NMediaSource#FLAG_PREFER_WINDOWS_MEDIA} - Prefer Windows Media source instead of Windows Media Foundation source.</li>
	 *          <li>{@link NMediaSource#FLAG_PREFER_WINDOWS_MEDIA_FOUNDATION} - Prefer Windows Media Foundation source instead of Windows Media
	 *          source.</li>
	 *          </ul>
	 * @return Newly created media source instance.
	 */
	public static NMediaSource fromUrl(String url, int flags) throws IOException {
		final HNObjectByReference phSource = new HNObjectByReference();
		NStringWrapper stringWrapper = new NStringWrapper(url);
		try {
			// The checks and handle ownership work as in fromFile: any failure releases both the
			// handle and the string wrapper.
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NMediaSourceCreateFromUrlN(stringWrapper.getHandle(), flags, phSource))));
			HNObject hObject = phSource.getValue();
			try {
				NMediaSource source = fromHandle(hObject, NMediaSource.class);
				hObject = null;
				return source;
			} finally {
				unref(hObject);
			}
		} finally {
			stringWrapper.dispose();
		}
	}

	/**
	 * Creates a media source by means of a specified url.
	 * @param url A url.
	 * @return Newly created media source instance.
	 */
	public static NMediaSource fromUrl(URI url) throws IOException {
		return fromUrl(url, 0);
	}

	/**
	 * Creates a media source by means of a specified url using specified flags.
	 * @param url A url.
	 * @param flags A set of flags that controls the way the media source is created. Can be a set of following flags:
	 *          <ul>
	 *          <li>{@link NMediaSource#FLAG_DO_NOT_USE_DIRECT_SHOW} - Do not create Direct Show source.</li>
	 *          <li>{@link NMediaSource#FLAG_DO_NOT_USE_WINDOWS_MEDIA_FOUNDATION} - Do not create Windows Media Foundation source.</li>
	 *          <li>{@link NMediaSource#FLAG_PREFER_DIRECT_SHOW} - Prefer Direct Show source instead of Windows Media Foundation source.</li>
	 *          <li>{@link NMediaSource#FLAG_DO_NOT_USE_VLC} - Do not create VLC source.</li>
	 *          <li>{@link NMediaSource#FLAG_PREFER_WINDOWS_MEDIA} - Prefer Windows Media source instead of Windows Media Foundation source.</li>
	 *          <li>{@link NMediaSource#FLAG_PREFER_WINDOWS_MEDIA_FOUNDATION} - Prefer Windows Media Foundation source instead of Windows Media
	 *          source.</li>
	 *          </ul>
	 * @return Newly created media source instance.
	 */
	public static NMediaSource fromUrl(URI url, int flags) throws IOException {
		// The explicit check names the argument. Otherwise url.toString() would throw a
		// NullPointerException with no message.
		if (url == null) {
			throw new NullPointerException("url");
		}
		return fromUrl(url.toString(), flags);
	}

	/**
	 * Returns an object which represents a managed type for {@link NMediaSource} on native side.
	 * @return An object which represents a managed type for {@link NMediaSource} on native side.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NMediaSourceTypeOf(phType));
		HNObject hObject = phType.getValue();
		try {
			// Ownership of the type handle moves to the NType wrapper. The local is cleared so
			// unref in finally runs only when wrapping fails.
			NType type = fromHandle(hObject, true, true, NType.class);
			hObject = null;
			return type;
		} finally {
			unref(hObject);
		}
	}

	/**
	 * Gets a format which is selected by default.
	 * @param mediaType A specific media type which format needs to be returned.
	 * @return Current media format.
	 */
	public NMediaFormat getCurrentFormat(NMediaType mediaType) {
		HNObjectByReference phFormat = new HNObjectByReference();
		// mediaType must not be null, because getValue is called on it before the native call.
		NResult.check(NMediaSourceGetCurrentFormat(getHandle(), mediaType.getValue(), phFormat));
		HNObject hObject = phFormat.getValue();
		try {
			NMediaFormat format = fromHandle(hObject, NMediaFormat.class);
			hObject = null;
			return format;
		} finally {
			unref(hObject);
		}
	}

	/**
	 * Returns a display label which is supposed to be used for presentation purposes.
	 * @return A display label of the source.
	 */
	public String getDisplayName() {
		HNStringByReference pDisplayName = new HNStringByReference();
		NResult.check(NMediaSourceGetDisplayNameN(getHandle(), pDisplayName));
		try {
			// The native string is freed in finally even if conversion to a Java String throws.
			return NTypes.toString(pDisplayName.getValue());
		} finally {
			NTypes.free(pDisplayName.getValue());
		}
	}

	/**
	 * Enumerates formats, supported by the source that can be set as current (as a parameter in the {@code setCurrentFormat} method).
	 * @param mediaType Media type of the requested formats.
	 * @return An array of available media formats.
	 */
	public NMediaFormat[] getFormats(NMediaType mediaType) {
		PointerByReference phValue = new PointerByReference();
		IntByReference pCount = new IntByReference();
		NResult.check(NMediaSourceGetFormats(getHandle(), mediaType.getValue(), phValue, pCount));
		Pointer ptr = phValue.getValue();
		int count = pCount.getValue();
		NObjectArray<NMediaFormat> array = null;
		try {
			// Ownership of the returned format handles follows the same rules as in enumDevices.
			array = new NObjectArray<NMediaFormat>(NMediaFormat.class, ptr, count);
			return array.getObjectArray();
		} finally {
			if (array == null) {
				unrefArray(ptr, count);
			} else {
				array.dispose();
			}
		}
	}

	/**
	 * Gets a string which exactly identifies the source.
	 * @return A unique identifier of the media source.
	 */
	public String getId() {
		HNStringByReference pId = new HNStringByReference();
		NResult.check(NMediaSourceGetIdN(getHandle(), pId));
		try {
			return NTypes.toString(pId.getValue());
		} finally {
			// As in getDisplayName, the native string is always freed after conversion.
			NTypes.free(pId.getValue());
		}
	}

	/**
	 * Retrieves a flags that describe which media types can be obtained from the source.
	 * @return A set of media types that this source can provide.
	 */
	public EnumSet<NMediaType> getMediaType() {
		IntByReference pMediaType = new IntByReference();
		NResult.check(NMediaSourceGetMediaType(getHandle(), pMediaType));
		// The native mask is converted with NMediaType.getSet, which throws if the mask has a bit
		// no constant covers.
		return NMediaType.getSet(pMediaType.getValue());
	}

	/**
	 * Sets a format which is selected by default.
	 * @param mediaType The type of the specified format.
	 * @param format An object that describes the media format.
	 */
	public void setCurrentFormat(NMediaType mediaType, NMediaFormat format) {
		// The format is passed as a handle; the native side decides whether it is among getFormats
		// for this mediaType.
		NResult.check(NMediaSourceSetCurrentFormat(getHandle(), mediaType.getValue(), toHandle(format)));
	}

}
