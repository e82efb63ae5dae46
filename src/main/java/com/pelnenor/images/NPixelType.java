package com.pelnenor.images;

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

/**
 * The numeric values must match the codes the native library uses. getValue() is passed straight
 * to native calls, and get() maps native results back to these constants.
 */
public enum NPixelType implements NEnum {

	UNDEFINED(0x00000000),
	GRAYSCALE(0x00000001),
	RGB(0x00000003);

	private int value;

	private NPixelType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	private static native boolean NPixelTypeCanBeIndexed(int value);

	private static native boolean NPixelTypeIsValid(int value);

	private static native int NPixelTypeTypeOf(HNObjectByReference pHType);

	/**
	 * Built during class initialization, after the constants exist. get() looks native codes up in
	 * this map.
	 */
	private static final Map<Integer, NPixelType> lookup = NTypes.getEnumMap(NPixelType.class);

	public static NPixelType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	static {
		// Binds canBeIndexed, isValid and the type lookup to the native library during class
		// initialization, before any of them can run.
		Native.register(NPixelType.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pHType) {
				return NPixelTypeTypeOf(pHType);
			}
		}, NPixelType.class);
	}

	/**
	 * Returns a type reference
	 *
	 * @return Native type reference
	 * @see NType
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NPixelTypeTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * This property specifies whether indexed formats with this pixel type exist.
	 *
	 * @return True if indexed formats exist. Otherwise False.
	 */
	public boolean canBeIndexed() {
		return NPixelTypeCanBeIndexed(value);
	}

	/**
	 * This property specifies whether this pixel type value is valid.
	 *
	 * @return True if pixel type value is valid. Otherwise False.
	 */
	public boolean isValid() {
		return NPixelTypeIsValid(value);
	}
}
