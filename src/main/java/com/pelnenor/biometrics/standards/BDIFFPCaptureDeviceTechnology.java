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
 * Enumeration that defines BDIFFP Capture Device Technology.
 *
 */
public enum BDIFFPCaptureDeviceTechnology implements NEnum {

	/**
	 * Undefined
	 */
	UNDEFINED(0),

	/**
	 * White light optical (Total Internal Reflection based).
	 */
	WHITE_LIGHT_OPTICAL_TIR(1),

	/**
	 * White light optical (direct view on platen).
	 */
	WHITE_LIGHT_OPTICAL_DIRECT_VIEW_ON_PLATEN(2),

	/**
	 * White light optical (touchless).
	 */
	WHITE_LIGHT_OPTICAL_TOUCHLESS(3),

	/**
	 * Monochromatic visible optical (Total Internal Reflection based).
	 */
	MONOCHROMATIC_VISIBLE_OPTICAL_TIR(4),

	/**
	 * Monochromatic visible optical (direct view on platen).
	 */
	MONOCHROMATIC_VISIBLE_OPTICAL_DIRECTVIEWONPLATEN(5),

	/**
	 * Monochromatic visible optical (touchless).
	 */
	MONOCHROMATIC_VISIBLE_OPTICAL_TOUCHLESS(6),

	/**
	 * Monochromatic IR optical (Total Internal Reflection based).
	 */
	MONOCHROMATIC_IR_OPTICAL_TIR(7),

	/**
	 * Monochromatic IR optical (direct view on platen).
	 */
	MONOCHROMATIC_IR_OPTICAL_DIRECTVIEWONPLATEN(8),

	/**
	 * Monochromatic IR optical (touchless).
	 */
	MONOCHROMATIC_IR_OPTICAL_TOUCHLESS(9),

	/**
	 * Multispectral optical (Total Internal Reflection based).
	 */
	MULTISPECTRAL_OPTICAL_TIR(10),

	/**
	 * Multispectral optical (direct view on platen).
	 */
	MULTISPECTRAL_OPTICAL_DIRECT_VIEW_ON_PLATEN(11),

	/**
	 * Multispectral optical (touchless).
	 */
	MULTISPECTRAL_OPTICAL_TOUCHLESS(12),

	/**
	 * Electro-luminescent.
	 */
	ELECTRO_LUMINESCENT(13),

	/**
	 * Semiconductor capacitive.
	 */
	SEMICONDUCTOR_CAPACITIVE(14),

	/**
	 * Semiconductor RF.
	 */
	SEMICONDUCTOR_RF(15),

	/**
	 * Semiconductor thermal.
	 */
	SEMICONDUCTOR_THERMAL(16),

	/**
	 * Pressure sensitive.
	 */
	PRESSURE_SENSITIVE(17),

	/**
	 * Ultrasound.
	 */
	ULTRASOUND(18),

	/**
	 * Mechanical.
	 */
	MECHANICAL(19),

	/**
	 * Glass fiber.
	 */
	GLASS_FIBER(20);

	/**
	 * Built once at class initialization, after every constant exists; get() looks integers up
	 * here.
	 */
	private static final Map<Integer, BDIFFPCaptureDeviceTechnology> lookup = NTypes.getEnumMap(BDIFFPCaptureDeviceTechnology.class);

	////// start native block //////
	static {
		// Binds BdifFPCaptureDeviceTechnologyTypeOf to the library; this must precede any call to
		// it, including the one the callback below makes.
		Native.register(BDIFFPCaptureDeviceTechnology.class, NBiometrics.NATIVE_LIBRARY);
		// Makes the enum known to the type map, which obtains its native type through this
		// callback.
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference handle) {
				return BdifFPCaptureDeviceTechnologyTypeOf(handle);
			}
		}, BDIFFPCaptureDeviceTechnology.class);
	}

	private static native int BdifFPCaptureDeviceTechnologyTypeOf(HNObjectByReference handle);
	////// end native block //////

	private int value;

	/**
	 * getValue reports this number, not the ordinal, so constants may be reordered but not
	 * renumbered. The values run from 0 to 20 without gaps.
	 */
	private BDIFFPCaptureDeviceTechnology(int value) {
		this.value = value;
	}

	/**
	 * Gets {@code BDIFFPCaptureDeviceTechnology} enum constant from integer value.
	 *
	 * @param value The integer value
	 * @return The {@code BDIFFPCaptureDeviceTechnology} enum constant
	 */
	public static BDIFFPCaptureDeviceTechnology get(int value) {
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
		NResult.check(BdifFPCaptureDeviceTechnologyTypeOf(hType));
		HNObject hValue = hType.getValue();
		try {
			NType type = NObject.fromHandle(hValue, true, true, NType.class);
			// The returned type now owns the handle
			hValue = null;
			return type;
		} finally {
			// Reached with a live handle only if fromHandle failed; after success hValue was
			// cleared, so the owned handle is kept.
			NObject.unref(hValue);
		}
	}

	@Override
	public int getValue() {
		return value;
	}

}
