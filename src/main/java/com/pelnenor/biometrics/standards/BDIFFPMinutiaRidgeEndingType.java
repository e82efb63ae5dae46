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
 * Enumeration that defines BDIFFP Minutia Ridge Ending Type.
 *
 */
public enum BDIFFPMinutiaRidgeEndingType implements NEnum {

	/**
	 * Valley skeleton bifurcation points.
	 */
	VALLEY_SKELETON_BIFURCATION_POINTS(0),

	/**
	 * Ridge skeleton end points.
	 */
	RIDGE_SKELETON_END_POINTS(1);

	/**
	 * Built once at class initialization, after both constants exist; get() resolves integers
	 * through it.
	 */
	private static final Map<Integer, BDIFFPMinutiaRidgeEndingType> lookup = NTypes.getEnumMap(BDIFFPMinutiaRidgeEndingType.class);

	////// start native block //////
	static {
		// Binds BdifFPMinutiaRidgeEndingTypeTypeOf to the library; this must run before the
		// callback below can call it.
		Native.register(BDIFFPMinutiaRidgeEndingType.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference handle) {
				return BdifFPMinutiaRidgeEndingTypeTypeOf(handle);
			}
		}, BDIFFPMinutiaRidgeEndingType.class);
	}

	private static native int BdifFPMinutiaRidgeEndingTypeTypeOf(HNObjectByReference handle);
	////// end native block //////

	private int value;

	/**
	 * getValue returns this number, not the ordinal, so constants may be reordered but not
	 * renumbered.
	 */
	private BDIFFPMinutiaRidgeEndingType(int value) {
		this.value = value;
	}

	/**
	 * Gets {@code BDIFFPMinutiaRidgeEndingType} enum constant from integer value.
	 *
	 * @param value The integer value
	 * @return The {@code BDIFFPMinutiaRidgeEndingType} enum constant
	 */
	public static BDIFFPMinutiaRidgeEndingType get(int value) {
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
		NResult.check(BdifFPMinutiaRidgeEndingTypeTypeOf(hType));
		HNObject hValue = hType.getValue();
		try {
			NType type = NObject.fromHandle(hValue, true, true, NType.class);
			// The returned type now owns the handle
			hValue = null;
			return type;
		} finally {
			// Only a handle that fromHandle failed to take over arrives here non-null.
			NObject.unref(hValue);
		}
	}

	@Override
	public int getValue() {
		return value;
	}

}
