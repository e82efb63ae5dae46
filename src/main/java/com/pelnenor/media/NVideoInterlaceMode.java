/*
 * Enumerates the video interlace modes, each carrying the int code exchanged with native code.
 * NVideoFormat sends getValue() to its native setter and maps native ints back through get. The
 * static block binds the native methods from NMedia's library and registers the enum with
 * NTypeMap, and isValid and nativeTypeOf query the native side.
 */
package com.pelnenor.media;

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

@SuppressWarnings("unused")
public enum NVideoInterlaceMode implements NEnum {

	UNKNOWN(0),
	INTERLACED(1),
	PROGRESSIVE(2);

	static {
		// Binds this enum's native methods and registers its type-of callback with NTypeMap, so
		// native enum types can be matched to it.
		Native.register(NVideoInterlaceMode.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference ref) {
				return NVideoInterlaceModeTypeOf(ref);
			}
		}, NVideoInterlaceMode.class);
	}

	private int value;

	private NVideoInterlaceMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public boolean isValid() {
		return NVideoInterlaceModeIsValid(value);
	}

	private static native boolean NVideoInterlaceModeIsValid(int value);

	public static NVideoInterlaceMode get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Built from the enum's constants; static initializers run in textual order, so this map is
	 * filled after the static block, and get relies on it once class initialization has finished.
	 */
	private static final Map<Integer, NVideoInterlaceMode> lookup = NTypes.getEnumMap(NVideoInterlaceMode.class);

	private static native int NVideoInterlaceModeTypeOf(HNObjectByReference typeRef);

	public static NType nativeTypeOf() {
		HNObjectByReference typeRef = new HNObjectByReference();
		int result = NVideoInterlaceModeTypeOf(typeRef);
		NResult.check(result);
		HNObject handle = typeRef.getValue();
		boolean needsDispose = true;
		try {
			// If wrapping throws, the handle is released with NObject.unref in finally; on success
			// it stays with the returned NType.
			NType value = NObject.fromHandle(handle, true, true, NType.class);
			needsDispose = false;
			return value;
		} finally {
			if (needsDispose) {
				NObject.unref(handle);
			}
		}
	}

}
