/*
 * Holds the acquisition source fields of a record as plain public values. The static block binds
 * the native type lookup and registers this class with NTypeMap alongside ANAcquisitionSourceData,
 * the structure used for its native form.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANAcquisitionSourceData;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Acquisition source of an ANSI/NIST record.
 */
public final class ANAcquisitionSource {

	/**
	 * The fields are public and mutable and nothing validates them, so null is accepted for any of
	 * them.
	 */
	public ANAcquisitionSourceType acquisitionSourceType;
	public String analogToDigital;
	public String radioTransmissionFormat;
	public String specialCharacteristics;

	static {
		Native.register(ANAcquisitionSource.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANAcquisitionSourceTypeOf(hType);
			}
		}, ANAcquisitionSource.class, ANAcquisitionSourceData.class);
	}

	/**
	 * Stores each argument as given, without copying or checking.
	 */
	public ANAcquisitionSource(ANAcquisitionSourceType acquisitionSourceType, String analogToDigital, String radioTransmissionFormat, String specialCharacteristics) {
		this.acquisitionSourceType = acquisitionSourceType;
		this.analogToDigital = analogToDigital;
		this.radioTransmissionFormat = radioTransmissionFormat;
		this.specialCharacteristics = specialCharacteristics;
	}

	private static native int ANAcquisitionSourceTypeOf(HNObjectByReference hType);
}
