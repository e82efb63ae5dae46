package com.pelnenor.media;

import com.pelnenor.images.NPixelFormat;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NIntType;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.sound.NSoundFormat;
import com.sun.jna.Native;

/**
 * Represents a sample format, which is used by {@link NSoundFormat}, {@link NPixelFormat} or similar formats. The format is a 32-bit value,
 * which has several groups of values inside. The format represents structure of a sample, which means what samples can be included, how big
 * channels and samples are, whether grouping is applied and other.
 */
public abstract class NSampleFormat implements NIntType {

	static {
		// This registers the native methods and ties NSampleFormat and its related int types to
		// one native int type.
		Native.register(NSampleFormat.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addIntType(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return NSampleFormatTypeOf(pType);
			}}, NSampleFormat.class, NSoundFormat.class, NPixelFormat.class,
			NExtraChannel.class, NChannelFormat.class);
	}

	/**
	 * Maximum count that channels have in a sample.
	 */
	public final int MAX_CHANNEL_COUNT = 15;

	/**
	 * Sample format represented by this class. A sample format is a 32-bit value, which has several groups of values inside. The format
	 * represents structure of a sample, which means what samples can be included, how big channels and samples are, whether grouping is
	 * applied and other.
	 */
	protected int value;

	/**
	 * With the no-argument constructor, value stays 0 until a subclass assigns it.
	 */
	protected NSampleFormat() {

	}

	protected NSampleFormat(int value) {
		this.value = value;
	}

	private static native int NSampleFormatGetBitsPerChannel(int hValue);

	private static native int NSampleFormatGetBitsPerIndex(int hValue);

	private static native int NSampleFormatGetBitsPerPaletteEntry(int hValue);

	private static native int NSampleFormatGetBitsPerSample(int hValue);

	private static native int NSampleFormatGetBitsPerValue(int hValue);

	private static native NativeSize NSampleFormatGetBytesPerChannel(int hValue);

	private static native NativeSize NSampleFormatGetBytesPerPaletteEntry(int hValue);

	private static native NativeSize NSampleFormatGetBytesPerSample(int hValue);

	private static native NativeSize NSampleFormatGetBytesPerValue(int hValue);

	private static native int NSampleFormatGetChannelCount(int hValue);

	private static native int NSampleFormatGetChannelFormat(int hValue);

	private static native int NSampleFormatGetChannelType(int hValue, HNObjectByReference phType);

	private static native int NSampleFormatGetExtraChannel(int hValue);

	private static native int NSampleFormatGetMaxPaletteLength(int hValue);

	private static native int NSampleFormatGetPlaneCount(int hValue);

	private static native boolean NSampleFormatIsIndexed(int hValue);

	private static native boolean NSampleFormatIsSeparated(int hValue);

	private static native int NSampleFormatTypeOf(HNObjectByReference phType);

	/**
	 * Returns an object which represents a managed type for {@link NSampleFormat} on native side.
	 * @return An object which represents a managed type for {@link NSampleFormat} on native side.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NSampleFormatTypeOf(phType));
		HNObject handle = phType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Equality uses only the raw int. An NSoundFormat and an NPixelFormat holding the same value
	 * therefore compare equal.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof NSampleFormat) {
			NSampleFormat other = ((NSampleFormat) obj);
			return this.value == other.value;
		}

		return false;
	}

	/**
	 * Gets bits of a channel.
	 * @return Bits of a channel are returned.
	 */
	public final int getBitsPerChannel() {
		// Every getter passes the raw 32-bit value to the native side, which decodes the bit
		// groups; nothing is cached in Java.
		return NSampleFormatGetBitsPerChannel(value);
	}

	/**
	 * Gets bits per index.
	 * @return Bits per index are returned.
	 */
	public final int getBitsPerIndex() {
		return NSampleFormatGetBitsPerIndex(value);
	}

	/**
	 * Gets bits of a palette entry.
	 * @return Bits per palette entry are returned.
	 */
	public final int getBitsPerPaletteEntry() {
		return NSampleFormatGetBitsPerPaletteEntry(value);
	}

	/**
	 * Gets bits used by a sample.
	 * @return Bits per a sample are returned.
	 */
	public final int getBitsPerSample() {
		return NSampleFormatGetBitsPerSample(value);
	}

	/**
	 * Gets bits of a value. Value can be a channel, index or other object.
	 * @return Bits per a value are returned.
	 */
	public final int getBitsPerValue() {
		return NSampleFormatGetBitsPerValue(value);
	}

	/**
	 * Gets bytes used by a channel.
	 * @return Bytes per channel are returned.
	 */
	public final int getBytesPerChannel() {
		// The NativeSize result is narrowed to int with intValue, so a count above
		// Integer.MAX_VALUE would be truncated.
		return NSampleFormatGetBytesPerChannel(value).intValue();
	}

	/**
	 * Gets bytes of a palette entry.
	 * @return Bytes per palette entry are returned.
	 */
	public final int getBytesPerPaletteEntry() {
		return NSampleFormatGetBytesPerPaletteEntry(value).intValue();
	}

	/**
	 * Gets bytes used by a sample.
	 * @return Bytes per a sample are returned.
	 */
	public final int getBytesPerSample() {
		return NSampleFormatGetBytesPerSample(value).intValue();
	}

	/**
	 * Gets bytes of a value. Value can be a channel, index or other object.
	 * @return Bytes per a value are returned.
	 */
	public final int getBytesPerValue() {
		return NSampleFormatGetBytesPerValue(value).intValue();
	}

	/**
	 * Gets count of channels in a sample.
	 * @return Count of channels in a sample is returned.
	 */
	public final int getChannelCount() {
		return NSampleFormatGetChannelCount(value);
	}

	/**
	 * Gets format of a channel.
	 * @return Format of a channel is returned.
	 */
	public final NChannelFormat getChannelFormat() {
		// The native channel-format code is mapped to a constant through NChannelFormat.get.
		return NChannelFormat.get(NSampleFormatGetChannelFormat(value));
	}

	public final NType getChannelType() {
		HNObjectByReference phType = new HNObjectByReference();
		// The native call reports success through its result code, while the type comes back
		// through phType.
		NResult.check(NSampleFormatGetChannelType(value, phType));
		HNObject handle = phType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Gets a flag that defines, what is an extra channel.
	 * @return One of the values is returned.
	 */
	public final NExtraChannel getExtraChannel() {
		// The native extra-channel code is mapped to a constant through NExtraChannel.get.
		return NExtraChannel.get(NSampleFormatGetExtraChannel(value));
	}

	/**
	 * Gets maximum palette length.
	 * @return Maximum palette length is returned.
	 */
	public final int getMaxPaletteLength() {
		return NSampleFormatGetMaxPaletteLength(value);
	}

	/**
	 * Gets plane count of the format.
	 * @return Plane count is returned.
	 */
	public final int getPlaneCount() {
		return NSampleFormatGetPlaneCount(value);
	}

	@Override
	public final int getValue() {
		return value;
	}

	@Override
	public final int hashCode() {
		// Returning the raw value keeps hashCode consistent with equals, which compares only
		// value.
		return value;
	}

	/**
	 * Checks whether the format is indexed.
	 * @return {@code true}, if the format is indexed and {@code false} otherwise.
	 */
	public final boolean isIndexed() {
		return NSampleFormatIsIndexed(value);
	}

	/**
	 * Checks whether the sample has separated channels.
	 * @return {@code true}, if the sample's channels are separated.
	 */
	public final boolean isSeparated() {
		return NSampleFormatIsSeparated(value);
	}

}
