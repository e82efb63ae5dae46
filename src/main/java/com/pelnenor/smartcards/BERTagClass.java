/*
 * Lists the four BER tag classes with the integer codes used by the native library. get maps a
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

public enum BERTagClass implements NEnum {

	UNIVERSAL(0),
	APPLICATION(1),
	CONTEXT_SPECIFIC(2),
	PRIVATE(3);

	/**
	 * Built once when the class initializes, after the constants above exist. get uses it to turn
	 * a native code back into a constant.
	 */
	private static final Map<Integer, BERTagClass> lookup = NTypes.getEnumMap(BERTagClass.class);

	static {
		Native.register(BERTagClass.class, NMedia.NATIVE_LIBRARY);

		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference ptr) {
				return BerTagClassTypeOf(ptr);
			}
		}, BERTagClass.class);
	}

	private static native int BerTagClassTypeOf(HNObjectByReference hTypeRes);

	private int value;

	private BERTagClass(int value) {
		this.value = value;
	}

	public static BERTagClass get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Wraps the native type handle; the unref in finally runs only if wrapping threw.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phTypeRes = new HNObjectByReference();
		NResult.check(BerTagClassTypeOf(phTypeRes));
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
