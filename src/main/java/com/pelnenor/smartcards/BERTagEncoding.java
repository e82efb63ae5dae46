/*
 * Lists the two BER tag encodings, primitive and constructed, with their native codes. get maps a
 * code back to its constant through a lookup map, and class initialization registers the enum's
 * native type with the type map.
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

public enum BERTagEncoding implements NEnum {

	PRIMITIVE(0x00),
	CONSTRUCTED(0x01);

	/**
	 * Built once when the class initializes, after both constants exist. get uses it to turn a
	 * native code, such as 1 for CONSTRUCTED, back into a constant.
	 */
	private static final Map<Integer, BERTagEncoding> lookup = NTypes.getEnumMap(BERTagEncoding.class);

	static {
		Native.register(BERTagEncoding.class, NMedia.NATIVE_LIBRARY);

		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference ptr) {
				return BerTagEncodingTypeOf(ptr);
			}
		}, BERTagEncoding.class);
	}

	private static native int BerTagEncodingTypeOf(HNObjectByReference hTypeRes);

	private int value;

	private BERTagEncoding(int value) {
		this.value = value;
	}

	public static BERTagEncoding get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Wraps the native type handle; the unref in finally runs only if wrapping threw.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phTypeRes = new HNObjectByReference();
		NResult.check(BerTagEncodingTypeOf(phTypeRes));
		HNObject handle = phTypeRes.getValue();
		try {
			NType value = NObject.fromHandle(handle, true, true, NType.class);
			// the wrapper now owns the handle
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	public int getValue() {
		return value;
	}
}
