/*
 * Maps native capture-option flags to Java constants and back, and exposes their native type
 * descriptor. When the class initializes, it first builds the value lookup. It then binds the
 * native methods and registers the enum with NTypeMap, and the JVM finishes both before any static
 * method is called.
 */
package com.pelnenor.biometrics;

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

public enum NBiometricCaptureOption implements NEnum {

	/**
	 * Each constant is a distinct bit, so a combined value such as 0x0003 holds both MANUAL and
	 * STREAM.
	 */
	MANUAL(0x0001),
	STREAM(0x0002);

	private static final Map<Integer, NBiometricCaptureOption> lookup = NTypes.getEnumMap(NBiometricCaptureOption.class);
	private int value;

	private NBiometricCaptureOption(int id) {
		this.value = id;
	}

	public static NBiometricCaptureOption get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Decodes a flag combination through the same lookup that get uses.
	 */
	public static EnumSet<NBiometricCaptureOption> getSet(int value) {
		return NTypes.getEnumSet(value, lookup, NBiometricCaptureOption.class);
	}

	private static native boolean NBiometricCaptureOptionsIsValid(int value);

	public static NType nativeTypeOf() {
		HNObjectByReference typeHandle = new HNObjectByReference();
		NResult.check(NBiometricCaptureOptionsTypeOf(typeHandle));
		HNObject hType = typeHandle.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// Ownership passed to the wrapper; release the handle only on failure
			hType = null;
			return type;
		} finally {
			NObject.unref(hType);
		}
	}

	private static native int NBiometricCaptureOptionsTypeOf(HNObjectByReference type);

	static {
		// Binds this class's native methods to the library; a native call made without this
		// binding would throw UnsatisfiedLinkError.
		Native.register(NBiometricCaptureOption.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference type) {
				return NBiometricCaptureOptionsTypeOf(type);
			}
		}, NBiometricCaptureOption.class);
	}

	@Override
	public int getValue() {
		return value;
	}

	public boolean isValid() {
		// Validity is decided by the native side, which receives only the raw flag value.
		return NBiometricCaptureOptionsIsValid(getValue());
	}

}
