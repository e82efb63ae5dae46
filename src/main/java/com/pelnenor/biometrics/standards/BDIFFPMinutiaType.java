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
 * Enumeration that defines BDIFFP Minutia Type.
 *
 */
public enum BDIFFPMinutiaType implements NEnum {

	/**
	 * Unspecified
	 */
	UNSPECIFIED(-1),

	/**
	 * Unknown.
	 */
	UNKNOWN(0),

	/**
	 * End.
	 */
	END(1),

	/**
	 * Bifurcation.
	 */
	BIFURCATION(2),

	/**
	 * Other.
	 */
	OTHER(3);

	/**
	 * Built once at class initialization, after all constants exist; get() resolves integers
	 * through it.
	 */
	private static final Map<Integer, BDIFFPMinutiaType> lookup = NTypes.getEnumMap(BDIFFPMinutiaType.class);

	////// start native block //////
	static {
		// Binds BdifFPMinutiaTypeTypeOf to the library before the callback below can call it.
		Native.register(BDIFFPMinutiaType.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference handle) {
				return BdifFPMinutiaTypeTypeOf(handle);
			}
		}, BDIFFPMinutiaType.class);
	}

	private static native int BdifFPMinutiaTypeTypeOf(HNObjectByReference handle);
	////// end native block //////

	private int value;

	/**
	 * -1 is a defined value (UNSPECIFIED), so a negative integer is not by itself invalid input to
	 * get().
	 */
	private BDIFFPMinutiaType(int value) {
		this.value = value;
	}

	/**
	 * Gets {@code BDIFFPMinutiaType} enum constant from integer value.
	 *
	 * @param value The integer value
	 * @return The {@code BDIFFPMinutiaType} enum constant
	 */
	public static BDIFFPMinutiaType get(int value) {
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
		NResult.check(BdifFPMinutiaTypeTypeOf(hType));
		HNObject hValue = hType.getValue();
		try {
			NType type = NObject.fromHandle(hValue, true, true, NType.class);
			// The returned type now owns the handle
			hValue = null;
			return type;
		} finally {
			// Only a handle left unowned by a failed fromHandle reaches unref.
			NObject.unref(hValue);
		}
	}

	@Override
	public int getValue() {
		return value;
	}

}
