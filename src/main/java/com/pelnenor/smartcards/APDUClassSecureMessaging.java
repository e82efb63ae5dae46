/*
 * Java mirror of the native secure-messaging codes 0 to 3, each constant storing its numeric code.
 * `get` turns a native code back into a constant through a lookup map. The static initializer
 * binds the native methods and registers the enum with `NTypeMap`, using a callback that fetches
 * the native type handle.
 */
package com.pelnenor.smartcards;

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

public enum APDUClassSecureMessaging implements NEnum {

	NONE(0x00),
	PROPRIETARY(0x01),
	HEADER_NOT_PROCESSED(0x02),
	HEADER_AUTHENTICATED(0x03);

	private int value;
	/**
	 * Enum constants are initialized before this field, so `getEnumMap` sees all four when it
	 * builds the map.
	 */
	private static final Map<Integer, APDUClassSecureMessaging> lookup = NTypes.getEnumMap(APDUClassSecureMessaging.class);

	static {
		Native.register(APDUClassSecureMessaging.class, NMedia.NATIVE_LIBRARY);

		// The callback defers the native type query until `NTypeMap` invokes it, instead of
		// fetching the type during class initialization.
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference phType) {
				return ApduClassSecureMessagingTypeOf(phType);
			}
		}, APDUClassSecureMessaging.class);
	}

	private APDUClassSecureMessaging(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static APDUClassSecureMessaging get(int value) {
		// Used by `APDUClass.getSecureMessaging` to turn the native result into a constant; how
		// unknown codes are handled is left to `NTypes.getEnum`.
		return NTypes.getEnum(value, lookup);
	}

	private static native int ApduClassSecureMessagingTypeOf(HNObjectByReference phType);

	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(ApduClassSecureMessagingTypeOf(phType));
		HNObject hType = phType.getValue();
		try {
			// Ownership of the handle moves to the returned `NType`; clearing `hType` keeps the
			// `finally` block from unreferencing it a second time.
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// The handle is now owned by the returned object
			hType = null;
			return type;
		} finally {
			NObject.unref(hType);
		}
	}
}
