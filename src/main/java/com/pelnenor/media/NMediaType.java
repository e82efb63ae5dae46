package com.pelnenor.media;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.EnumSet;
import java.util.Map;

/**
 * Specifies types of media data.
 */
public enum NMediaType implements NEnum {

	/**
	 * Represents a stream of audio samples.
	 */
	AUDIO(1),

	/**
	 * Represents a stream of video frames.
	 */
	VIDEO(2);

	static {
		Native.register(NMediaType.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return NMediaTypeTypeOf(pType);
			}
		}, NMediaType.class);
	}

	private static final Map<Integer, NMediaType> lookup = NTypes.getEnumMap(NMediaType.class);

	private int value;

	/**
	 * Each value is a single bit, so several media types can be carried in one int mask.
	 */
	private NMediaType(int value) {
		this.value = value;
	}

	private static native boolean NMediaTypeIsValid(int mediaType);

	private static native boolean NMediaTypeIsValidSingle(int mediaType);

	private static native int NMediaTypeTypeOf(HNObjectByReference pType);

	public static NMediaType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * This decodes a bit mask into a set. For example, 3 gives {AUDIO, VIDEO}, 2 gives {VIDEO},
	 * and 0 gives an empty set.
	 */
	public static EnumSet<NMediaType> getSet(int value) {
		EnumSet<NMediaType> enumSet = EnumSet.noneOf(NMediaType.class);
		for (Map.Entry<Integer, NMediaType> entry : lookup.entrySet()) {
			// A constant is added only when every bit of its value is present in the mask.
			if ((entry.getKey() & value) == entry.getKey()) {
				enumSet.add(entry.getValue());
			}
		}
		// This round-trip check rejects masks with bits no constant covers. For example, 5 yields
		// {AUDIO}, whose value is 1, not 5, so it throws.
		if (value != NTypes.getValue(enumSet)) {
			throw new IllegalArgumentException("value contains unknown bit");
		}
		return enumSet;
	}

	/**
	 * Checks whether the specified set of media types is valid.
	 * @param mediaTypes A set of types to be checked.
	 * @return {@code true} if the mediaTypes is valid, else {@code false}.
	 */
	public static boolean isValid(EnumSet<NMediaType> mediaTypes) {
		return NMediaTypeIsValid(NTypes.getValue(mediaTypes));
	}

	/**
	 * Returns an object which represents a managed type for {@link NMediaType} on native side.
	 * @return An object which represents a managed type for {@link NMediaType} on native side.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NMediaTypeTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Checks whether this value is a valid single media type.
	 * @return {@code true} if value is a valid single media type, else {@code false}.
	 */
	public boolean isValid() {
		// This asks the native side whether this single value is valid; isValid(EnumSet) checks a
		// whole mask instead.
		return NMediaTypeIsValidSingle(value);
	}

}
