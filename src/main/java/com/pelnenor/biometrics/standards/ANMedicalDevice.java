/*
 * Carries six free-form string fields as a mutable Java value and registers the class with
 * NTypeMap as a structure, paired with its JNA data class. nativeTypeOf and the registered
 * callback both call ANMedicalDeviceTypeOf. The static block runs Native.register before adding
 * the callback, so that method is bound first.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANMedicalDeviceData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class ANMedicalDevice {

	public String deviceType;
	public String deviceManufacturer;
	public String deviceMake;
	public String deviceModel;
	public String deviceSerialNumber;
	public String comment;

	/**
	 * All six fields start null, so code that reads an instance built here has to allow for null
	 * strings.
	 */
	public ANMedicalDevice() {
		this(null, null, null, null, null, null);
	}

	public ANMedicalDevice(String deviceType, String deviceManufacturer, String deviceMake, String deviceModel, String deviceSerialNumber, String comment) {
		this.deviceType = deviceType;
		this.deviceManufacturer = deviceManufacturer;
		this.deviceMake = deviceMake;
		this.deviceModel = deviceModel;
		this.deviceSerialNumber = deviceSerialNumber;
		this.comment = comment;
	}

	private static native int ANMedicalDeviceTypeOf(HNObjectByReference hType);

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANMedicalDeviceTypeOf(hType));
		HNObject hValue = hType.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// the returned NType now owns the handle
			hValue = null;
			return value;
		} finally {
			// After a successful wrap hValue is null here, and only a throw from fromHandle leaves
			// the handle for unref.
			NObject.unref(hValue);
		}
	}

	static {
		Native.register(ANMedicalDevice.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference hType) {
				return ANMedicalDeviceTypeOf(hType);
			}
		}, ANMedicalDevice.class, ANMedicalDeviceData.class);
    }
}
