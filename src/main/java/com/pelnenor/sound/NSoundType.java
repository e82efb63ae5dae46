/*
 * Maps the native sound type codes 0, 1 and 2 to enum constants and registers the enum with
 * NTypeMap. Java enum initialization runs the constants first, then the static block, then the
 * lookup map.
 */
package com.pelnenor.sound;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;

import java.util.Map;

public enum NSoundType implements NEnum {

	/**
	 * Sound type is undefined.
	 */
	UNDEFINED(0),
	/**
	 * Sound has one channel.
	 */
	MONO(1),
	/**
	 * Sound has two channels.
	 */
	STEREO(2);

	static {
		// Binds the two native methods here to the media library, ahead of any isValid or
		// nativeTypeOf call.
		Native.register(NSoundType.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference objectType) {
				return NSoundTypeTypeOf(objectType);
			}
		}, NSoundType.class);
	}

	private static native boolean NSoundTypeIsValid(int soundType);

	private static native int NSoundTypeTypeOf(HNObjectByReference objectType);

	// ==========================================================
	// Static Methods
	// ==========================================================

	public static NSoundType get(int value) {
		// Resolves a native code through the lookup map, for example 2 resolves to STEREO.
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		NResult.check(NSoundTypeTypeOf(ppType));
		HNObject hType = ppType.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			hType = null;
			return type;
		} finally {
			NObject.unref(hType);
		}
	}

	/**
	 * Built by NTypes.getEnumMap from this enum's class when the enum is initialized; get relies
	 * on it.
	 */
	private static final Map<Integer, NSoundType> lookup = NTypes.getEnumMap(NSoundType.class);

	private int value;

	private NSoundType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	// ==========================================================
	// Instance Methods
	// ==========================================================

	public boolean isValid() {
		// Validity of the code is checked by the native library, not by the Java set of constants.
		return NSoundTypeIsValid(getValue());
	}

}
