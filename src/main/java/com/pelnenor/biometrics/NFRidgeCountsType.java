/*
 * Enumerates the ridge-count kinds with native values 0 to 3, and registers the enum's native type
 * with NTypeMap when the class loads.
 */
package com.pelnenor.biometrics;

import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Map;

/**
 * Kind of ridge counts stored with minutiae.
 */
public enum NFRidgeCountsType implements NEnum {

	NONE(0),
	FOUR_NEIGHBORS(1),
	EIGHT_NEIGHBORS(2),
	UNSPECIFIED(3);

	static {
		// Binding comes first so that the typeOf callback registered next can reach the native
		// function.
		Native.register(NFRidgeCountsType.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NFRidgeCountsTypeTypeOf(hType);
			}
		}, NFRidgeCountsType.class);
	}

	private static native int NFRidgeCountsTypeTypeOf(HNObjectByReference hType);

	/**
	 * Maps each constant's value to that constant; get reads from here.
	 */
	private static final Map<Integer, NFRidgeCountsType> lookup = NTypes.getEnumMap(NFRidgeCountsType.class);

	/**
	 * Turns a native integer such as 2 into EIGHT_NEIGHBORS.
	 */
	public static NFRidgeCountsType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private NFRidgeCountsType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
