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

import java.util.EnumSet;
import java.util.Map;

/**
 * Enumeration of biometric organization certifications implemented by capture sensor device.
 */
public enum FMRCaptureEquipmentCompliance implements NEnum {

	/**
	 * Federal Bureau of Investigation certification.
	 */
	FBI(0x80),
	/**
	 * ISO certification.
	 */
	ISO(0x01);

	/**
	 * FBI 0x80 and ISO 0x01 use separate bits, so one integer can carry both. For example, 0x81
	 * holds FBI and ISO, and 0x00 holds neither.
	 */
	private int value;
	
	private FMRCaptureEquipmentCompliance(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
	
	/**
	 * This map is filled during class initialization, after the constants exist. Both get and
	 * getSet look values up only through it.
	 */
	private static final Map<Integer, FMRCaptureEquipmentCompliance> lookup = NTypes.getEnumMap(FMRCaptureEquipmentCompliance.class);
	
	/**
	 * Gets the {@link FMRCaptureEquipmentCompliance} corresponding to specified value.
	 * 
	 * @param value
	 *          The value of the {@link FMRCaptureEquipmentCompliance} to get.
	 * @return The {@link FMRCaptureEquipmentCompliance} corresponding to specified value.
	 */
	public static FMRCaptureEquipmentCompliance get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Gets {@link EnumSet} of {@link FMRCaptureEquipmentCompliance} set in a single integer.
	 * 
	 * @param value The integer value where bits specify which {@link FMRCaptureEquipmentCompliance} to get.
	 * @return {@link EnumSet} of {@link FMRCaptureEquipmentCompliance} set in a single integer.
	 */
	public static EnumSet<FMRCaptureEquipmentCompliance> getSet(int value) {
		return NTypes.getEnumSet(value, lookup, FMRCaptureEquipmentCompliance.class);
	}

	private static native int FmrCaptureEquipmentComplianceTypeOf(HNObjectByReference ppTypeN);
	/**
	 * Returns native type.
	 * @return native type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		// The handle is read only after the status check, so a failing call leaves nothing for the
		// finally block to release.
		NResult.check(FmrCaptureEquipmentComplianceTypeOf(hType));
		HNObject hValue = hType.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// The returned object owns the handle; release it only if wrapping failed.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	static {
		// Registration happens when the class loads, before the native type function can be called
		// through nativeTypeOf or the NTypeMap callback.
		Native.register(FMRCaptureEquipmentCompliance.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference handleRef) {
				return FmrCaptureEquipmentComplianceTypeOf(handleRef);
			}
		}, FMRCaptureEquipmentCompliance.class);
	}
}
