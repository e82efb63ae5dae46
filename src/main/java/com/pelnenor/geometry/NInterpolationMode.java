package com.pelnenor.geometry;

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
 * Each constant carries the integer the native library uses, which differs from its ordinal.
 * BILINEAR is ordinal 0 but value 3, so conversions must use getValue and get.
 */
public enum NInterpolationMode implements NEnum {

	BILINEAR(3),

	BICUBIC(4),

	NEAREST_NEIGHBOR(5);

	static {
		Native.register(NInterpolationMode.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return NInterpolationModeTypeOf(pType);
			}
		}, NInterpolationMode.class);
	}

	private static native int NInterpolationModeTypeOf(HNObjectByReference ppValue);

	public static NType nativeTypeOf() {
		HNObjectByReference ppValue = new HNObjectByReference();
		int result = NInterpolationModeTypeOf(ppValue);
		NResult.check(result);
		HNObject handle = ppValue.getValue();
		try {
			NType value = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * The static block runs after the constants exist, and this field is assigned afterward in
	 * textual order. The map keys each constant by its native value.
	 */
	private static final Map<Integer, NInterpolationMode> lookup = NTypes.getEnumMap(NInterpolationMode.class);

	/**
	 * Creates an instance of the enum based on the given integer value.
	 *
	 * <p>
	 * Valid values are:
	 * <ul>
	 * <li>NInterpolationMode.BILINEAR = 3</li>
	 * <li>NInterpolationMode.BICUBIC = 4</li>
	 * <li>NInterpolationMode.NEAREST_NEIGHBOR = 5</li>
	 * </ul>
	 * </p>
	 *
	 * @param value
	 *          an integer value to create instance of enum.
	 * @return an instance of the enum based on the given value.
	 */
	public static NInterpolationMode get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private int value;

	/**
	 * The stored value is what crosses to native code, so it must not be changed to match
	 * declaration order.
	 */
	private NInterpolationMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

}
