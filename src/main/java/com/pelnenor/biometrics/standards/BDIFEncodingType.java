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

/**
 * Encoding of a biometric data interchange record.
 */
public enum BDIFEncodingType implements NEnum {

	TRADITIONAL(0),
	XML(1);

	static {
		Native.register(BDIFEncodingType.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return BdifEncodingTypeTypeOf(hType);
			}
		}, BDIFEncodingType.class);
	}

	private static native int BdifEncodingTypeTypeOf(HNObjectByReference hType);

	private static final Map<Integer, BDIFEncodingType> lookup = NTypes.getEnumMap(BDIFEncodingType.class);

	public static BDIFEncodingType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(BdifEncodingTypeTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	private final int value;

	private BDIFEncodingType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
