/*
 * Maps the native channel-format codes 0, 1 and 2 to enum constants and back. The static
 * initializer binds the native functions and registers the enum with NTypeMap. get resolves an int
 * through a map built once from the constants, and isValid asks the native library instead of
 * checking the Java constants.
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
 * Specifies the format of the channel.
 */
public enum NChannelFormat implements NEnum {

	/**
	 * Unsigned integer channel.
	 */
	UNSIGNED_INTEGER(0),
	/**
	 * Signed integer channel.
	 */
	SIGNED_INTEGER(1),
	/**
	 * Floating point channel.
	 */
	FLOATING_POINT(2);

	static {
		// Enum constants are created before this block runs, so the registration sees all three.
		Native.register(NChannelFormat.class, NMedia.NATIVE_LIBRARY);

		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference typeRef) {
				return NChannelFormatTypeOf(typeRef);
			}
		}, NChannelFormat.class);
	}

	private static native int NChannelFormatTypeOf(HNObjectByReference type);

	private static native boolean NChannelFormatIsValid(int value);

	/**
	 * Built once at class initialization; get(int) looks codes up here, for example get(2) gives
	 * FLOATING_POINT.
	 */
	private final static Map<Integer, NChannelFormat> lookup = NTypes.getEnumMap(NChannelFormat.class);

	public static NChannelFormat get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference typeRef = new HNObjectByReference();
		NResult.check(NChannelFormatTypeOf(typeRef));
		HNObject handle = typeRef.getValue();
		NType type;
		try {
			// If wrapping the type handle fails, the handle is released before rethrowing.
			type = NObject.fromHandle(handle, true, true, NType.class);
		} catch (Throwable e) {
			NObject.unref(handle);
			throw e;
		}
		NObject.unref(null);
		return type;
	}

	private int value;

	private NChannelFormat(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Indicates whether this specific value of <b>NChannelFormat</b> is valid.
	 * @return Returns <b>true</b> if this value is valid; otherwise, <b>false</b>.
	 */
	public boolean isValid() {
		// Validity of the stored code is decided by the native library, not by membership in this
		// enum.
		return NChannelFormatIsValid(value);
	}

}
