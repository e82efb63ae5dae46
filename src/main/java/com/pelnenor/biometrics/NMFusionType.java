/*
 * Enumerates the fusion modes and their native integer codes, 0 to 2. The static block binds the
 * native type lookup and registers the enum with NTypeMap. get(int) turns a native code back into
 * a constant through a map that NTypes builds from the constants.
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
 * How scores of several modalities are fused.
 */
public enum NMFusionType implements NEnum {

	FUSE_ALWAYS(0),
	SELECT_BY_FACE_THEN_FUSE(1),
	SELECT_BY_FINGER_THEN_FUSE(2);

	static {
		Native.register(NMFusionType.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NMFusionTypeTypeOf(hType);
			}
		}, NMFusionType.class);
	}

	private static native int NMFusionTypeTypeOf(HNObjectByReference hType);

	/**
	 * Static fields of an enum are initialized after its constants, so the map can be built from
	 * all three of them.
	 */
	private static final Map<Integer, NMFusionType> lookup = NTypes.getEnumMap(NMFusionType.class);

	/**
	 * Resolves a native code through lookup; for example, 2 yields SELECT_BY_FINGER_THEN_FUSE.
	 */
	public static NMFusionType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private NMFusionType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
