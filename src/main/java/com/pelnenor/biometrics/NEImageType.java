/*
 * Defines image types carried as native integer codes and registers the enum with the native type
 * map. The static block binds the native methods and registers the enum's type lookup, while get
 * turns a native code back into a constant through the lookup map.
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

import java.util.Map;

public enum NEImageType implements NEnum {

	UNCROPPED(1),
	VGA(2),
	CROPPED(3),
	/**
	 * Codes are not contiguous: CROPPED_AND_MASKED uses 7, so get(7) must resolve through the map
	 * rather than by ordinal.
	 */
	CROPPED_AND_MASKED(7);

	static {
		Native.register(NEImageType.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return NEImageTypeTypeOf(pType);
			}
		}, NEImageType.class);
	}

	/**
	 * Keyed by native code; get passes its int argument straight to this map.
	 */
	private static final Map<Integer, NEImageType> lookup = NTypes.getEnumMap(NEImageType.class);

	private int value;

	private NEImageType(int value) {
		this.value = value;
	}

	/* NEImageTypeTypeOf(*/private static native int NEImageTypeTypeOf(HNObjectByReference pType);
	public static NType nativeTypeOf() {
		final HNObjectByReference typeHandle = new HNObjectByReference();
		NResult.check(NEImageTypeTypeOf(typeHandle));
		HNObject hType = typeHandle.getValue();
		NType type;
		try {
			type = NObject.fromHandle(hType, true, true, NType.class);
		} catch (Throwable e) {
			NObject.unref(hType);
			throw e;
		}
		NObject.unref(null);
		return type;
	}

	@Override
	public int getValue() {
		return value;
	}

	public static NEImageType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

}
