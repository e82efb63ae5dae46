/*
 * Maps native biometric operation flags to Java constants, decodes flag combinations into sets,
 * and exposes the native type descriptor. The value lookup is built first. The static block then
 * binds the native method and registers the enum with NTypeMap, and the JVM completes both before
 * the first static call.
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

public enum NBiometricOperation implements NEnum {

	/**
	 * Each constant is one distinct bit, from 0x1 up to 0x80000, so a set of operations fits in
	 * one int; for example 0x00000440 combines ENROLL (0x40) and VERIFY (0x400).
	 */
	CAPTURE(0x00000001),
	DETECT(0x00000002),
	DETECT_SEGMENTS(0x00000004),
	SEGMENT(0x00000008),
	ASSESS_QUALITY(0x00000010),
	CREATE_TEMPLATE(0x00000020),
	ENROLL(0x00000040),
	ENROLL_WITH_DUPLICATE_CHECK(0x00000080),
	UPDATE(0x00000100),
	VERIFY_OFFLINE(0x00000200),
	VERIFY(0x00000400),
	IDENTIFY(0x00000800),
	GET(0x00001000),
	DELETE(0x00002000),
	LIST(0x00004000),
	CLEAR(0x00008000),
	GET_COUNT(0x00010000),
	LIST_IDS(0x00020000),
	LIST_GALLERIES(0x00040000),
	CHECK_FOR_UPDATE(0x00080000);

	private static final Map<Integer, NBiometricOperation> lookup = NTypes.getEnumMap(NBiometricOperation.class);
	private int value;

	private NBiometricOperation(int id) {
		this.value = id;
	}

	public static NBiometricOperation get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static EnumSet<NBiometricOperation> getSet(int value) {
		// The literal 0xFFFFFFFF is the int -1, with every bit set; it returns all constants
		// directly instead of going through the lookup.
		if (value == 0xFFFFFFFF) {
			return EnumSet.allOf(NBiometricOperation.class);
		}
		return NTypes.getEnumSet(value, lookup, NBiometricOperation.class);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference typeHandle = new HNObjectByReference();
		NResult.check(NBiometricOperationsTypeOf(typeHandle));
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

	private static native int NBiometricOperationsTypeOf(HNObjectByReference type);

	static {
		// This registration sits below nativeTypeOf in the source but still runs at class
		// initialization, before that method can be called.
		Native.register(NBiometricOperation.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference type) {
				return NBiometricOperationsTypeOf(type);
			}
		}, NBiometricOperation.class);
	}

	@Override
	public int getValue() {
		return value;
	}

}
