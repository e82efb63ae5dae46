/*
 * Represents a native matching-speed setting as a Java enum whose constants carry integer codes,
 * and turns a code back into a constant through a static lookup map. The static initializer binds
 * the native type query with JNA and registers it with NTypeMap, so the enum can be tied to its
 * native type.
 */
package com.pelnenor.biometrics;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Map;

public enum NMatchingSpeed implements NEnum {

	LOW(0),

	MEDIUM(128),

	HIGH(256);

	private int value;

	/**
	 * Stores the code that getValue reports for this constant: 0, 128 or 256.
	 */
	private NMatchingSpeed(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Built from the enum's constants when the class initializes. get depends on it, so it must be
	 * assigned before any call to get.
	 */
	private static final Map<Integer, NMatchingSpeed> lookup = NTypes.getEnumMap(NMatchingSpeed.class);

	public static NMatchingSpeed get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/*
	 * Native code
	 */

	private static native int NMatchingSpeedTypeOf(
			HNObjectByReference pobjType);

	public static NType nativeTypeOf() {
		HNObjectByReference pobjType = new HNObjectByReference();
		NResult.check(NMatchingSpeedTypeOf(pobjType));
		HNObject valueHNObject = pobjType.getValue();
		NType type = null;
		try {
			type = NObject.fromHandle(valueHNObject, true, true, NType.class);
		} catch (Throwable e) {
			NObject.unref(valueHNObject);
			throw e;
		}
		NObject.unref(null);
		return type;
	}

	static {
		Native.register(NMatchingSpeed.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum((pobjType) -> NMatchingSpeedTypeOf(pobjType), NMatchingSpeed.class);
	}
}
