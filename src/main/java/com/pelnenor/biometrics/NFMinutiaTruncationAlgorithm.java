/*
 * Lists the minutia truncation algorithms with the int codes used by the native library. get maps
 * one code back to a constant, and getSet expands an int into an EnumSet of constants, both
 * through the same lookup map. The static block binds the native type query and registers the enum
 * with NTypeMap.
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

@SuppressWarnings("unused")
public enum NFMinutiaTruncationAlgorithm implements NEnum {

	CONVEX_HULL(0x0000),

	CENTER_OF_MASS(0x0001),

	QUALITY_AND_CENTER_OF_MASS(0x0002);

	private int value;

	NFMinutiaTruncationAlgorithm(int value) {
		this.value = value;
	}

	public static NFMinutiaTruncationAlgorithm get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * How the int is split into codes is decided by NTypes.getEnumSet; this method only supplies
	 * the lookup map and the enum class.
	 */
	public static EnumSet<NFMinutiaTruncationAlgorithm> getSet(int values) {
		return NTypes.getEnumSet(values, lookup, NFMinutiaTruncationAlgorithm.class);
	}

	/**
	 * Built once at class initialization, after the three constants exist, so get and getSet both
	 * see all their codes.
	 */
	private static final Map<Integer, NFMinutiaTruncationAlgorithm> lookup = NTypes.getEnumMap(NFMinutiaTruncationAlgorithm.class);

	private static native int NFMinutiaTruncationAlgorithmTypeOf(HNObjectByReference handleRef);

	public static NType nativeTypeOf() {
		HNObjectByReference typeRef = new HNObjectByReference();
		// A failing native code throws here before any handle is read.
		NResult.check(NFMinutiaTruncationAlgorithmTypeOf(typeRef));
		NType type = null;
		HNObject handle = typeRef.getValue();
		try {
			// If this throws, the handle is still set and the finally block releases it.
			type = NObject.fromHandle(handle, true, true, NType.class);
			// ownership of the handle has passed to the returned object
			handle = null;
		} finally {
			NObject.unref(handle);
		}
		return type;
	}

	static {
		Native.register(NFMinutiaTruncationAlgorithm.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference reference) {
				return NFMinutiaTruncationAlgorithmTypeOf(reference);
			}
		}, NFMinutiaTruncationAlgorithm.class);
	}

	@Override
	public int getValue() {
		return value;
	}
}
