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
 * Enumeration that defines BDIFFP Annotation Code.
 *
 */
public enum BDIFFPAnnotationCode implements NEnum {

	/**
	 * Amputated finger.
	 */
	AMPUTATED_FINGER(0),
	
	/**
	 * Unusable image
	 */
	UNUSABLE_IMAGE(1);

	/**
	 * Built once at class initialization, after all constants exist; get() resolves integers
	 * through this map.
	 */
	private static final Map<Integer, BDIFFPAnnotationCode> lookup = NTypes.getEnumMap(BDIFFPAnnotationCode.class);

	////// start native block //////
	static {
		// Binds BdifFPAnnotationCodeTypeOf to the library; this must happen before the callback
		// below can call it.
		Native.register(BDIFFPAnnotationCode.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			
			@Override
			public int typeOf(HNObjectByReference handle) {
				return BdifFPAnnotationCodeTypeOf(handle);
			}
		}, BDIFFPAnnotationCode.class);
	}

	private static native int BdifFPAnnotationCodeTypeOf(HNObjectByReference handle);
	////// end native block //////

	private int value;

	private BDIFFPAnnotationCode(int value) {
		this.value = value;
	}

	/**
	 * Gets {@code BDIFFPAnnotationCode} enum constant from integer value.
	 *
	 * @param value The integer value
	 * @return The {@code BDIFFPAnnotationCode} enum constant
	 */
	public static BDIFFPAnnotationCode get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Obtains the native type for this object type.
	 *
	 * @return The native type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		// The status is checked before the out-parameter handle is read.
		NResult.check(BdifFPAnnotationCodeTypeOf(hType));
		HNObject hValue = hType.getValue();
		try {
			NType type = NObject.fromHandle(hValue, true, true, NType.class);
			// The returned type now owns the handle
			hValue = null;
			return type;
		} finally {
			// Only a handle left unowned by a failed fromHandle reaches unref; after success
			// hValue was cleared.
			NObject.unref(hValue);
		}
	}

	@Override
	public int getValue() {
		return value;
	}

}
