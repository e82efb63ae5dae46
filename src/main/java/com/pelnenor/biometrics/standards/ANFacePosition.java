/*
 * Lists the face position codes shared with the native library, each constant holding its integer
 * code. Here the code equals the ordinal, from UNSPECIFIED (0) to PARTIAL_FACE (5). Loading the
 * enum binds ANFacePositionTypeOf and registers the enum with NTypeMap. The lookup map is then
 * filled so get can turn a code back into a constant, and nativeTypeOf fetches the native type.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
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

public enum ANFacePosition implements NEnum {

	UNSPECIFIED(0),
	HEAD_AND_SHOULDERS(1),
	HEAD(2),
	FACE(3),
	NON_FRONTAL_HEAD(4),
	PARTIAL_FACE(5);

	static {
		Native.register(ANFacePosition.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference nType) {
				return ANFacePositionTypeOf(nType);
			}
		}, ANFacePosition.class);
	}

	private static native int ANFacePositionTypeOf(HNObjectByReference type);

	private static final Map<Integer, ANFacePosition> lookup = NTypes.getEnumMap(ANFacePosition.class);

	/**
	 * Resolves codes through lookup, the map built from these constants when the class loads.
	 */
	public static ANFacePosition get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Returns Pelnenor native type of this enumeration.
	 *
	 * @return Native type of this enumeration.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANFacePositionTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// Ownership of the handle has passed to the returned object
			handle = null;
			return type;
		} finally {
			// Reaches unref with the real handle only on the path where fromHandle threw before
			// handle was cleared.
			NObject.unref(handle);
		}
	}

	private int value;

	private ANFacePosition(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
