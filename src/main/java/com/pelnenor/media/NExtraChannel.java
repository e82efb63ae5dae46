/*
 * Maps native extra-channel codes 0, 1 and 2 to enum constants and back. The static initializer
 * binds the natives and registers the enum with NTypeMap. get resolves a code through a lookup map
 * built from the constants, and isValid defers to the native library.
 */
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

import java.util.Map;

/**
 * Specifies channel types for an extra channel.
 */
public enum NExtraChannel implements NEnum {

	/**
	 * Unspecified extra channel.
	 */
	NONE(0),
	/**
	 * Alpha (transparency) channel.
	 */
	ALPHA(1),
	/**
	 * Premultiplied alpha channel.
	 */
	PALPHA(2);

	static {
		// Runs after the constants exist, so the NTypeMap registration sees the complete enum.
		Native.register(NExtraChannel.class, NMedia.NATIVE_LIBRARY);

		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference typeRef) {
				return NExtraChannelTypeOf(typeRef);
			}
		}, NExtraChannel.class);
	}

	private static native int NExtraChannelTypeOf(HNObjectByReference type);

	private static native boolean NExtraChannelIsValid(int value);

	/**
	 * Filled once when the class initializes; get(1) returns ALPHA from this map.
	 */
	private final static Map<Integer, NExtraChannel> lookup = NTypes.getEnumMap(NExtraChannel.class);

	public static NExtraChannel get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference typeRef = new HNObjectByReference();
		NResult.check(NExtraChannelTypeOf(typeRef));
		HNObject handle = typeRef.getValue();
		NType type;
		try {
			// If wrapping fails, the type handle is released before the exception is rethrown.
			type = NObject.fromHandle(handle, true, true, NType.class);
		} catch (Throwable e) {
			NObject.unref(handle);
			throw e;
		}
		NObject.unref(null);
		return type;
	}

	private int value;

	private NExtraChannel(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Indicates whether this specific value of <b>NExtraChannel</b> is valid.
	 * @return Returns <b>true</b> if this value is valid; otherwise, <b>false</b>.
	 */
	public boolean isValid() {
		// The native side decides whether the stored code is valid.
		return NExtraChannelIsValid(value);
	}
}
