/*
 * Copies ANMedicalDevice, five device strings and a comment, to and from a 48-byte native
 * structure of string handles spaced 8 bytes apart. Reading converts each handle with
 * NTypes.toString; writing wraps all six strings and lets the native CreateN fill the structure in
 * one call. The structure then holds native strings, so doDisposeContent hands it to the native
 * Dispose, which the public static dispose also reaches from a bare Pointer.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.ANMedicalDevice;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Native form of {@link ANMedicalDevice}: deviceType at 0, deviceManufacturer at 8, deviceMake at 16, deviceModel at 24, deviceSerialNumber at 32, comment at 40.
 */
public final class ANMedicalDeviceData extends NStructure<ANMedicalDevice> {

	static {
		Native.register(ANMedicalDeviceData.class, NBiometrics.NATIVE_LIBRARY);
	}

	private static native int ANMedicalDeviceCreateN(HNString deviceType, HNString deviceManufacturer, HNString deviceMake, HNString deviceModel, HNString deviceSerialNumber, HNString comment, ANMedicalDeviceData pData);
	private static native int ANMedicalDeviceDispose(Pointer pData);

	public static void dispose(Pointer ptr) {
		NResult.check(ANMedicalDeviceDispose(ptr));
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	public ANMedicalDeviceData() {
		// 48 bytes: six handle slots of 8 bytes, from deviceType at 0 through comment at 40.
		super(48);
	}

	@Override
	protected ANMedicalDevice doGetObject() {
		ANMedicalDevice value = new ANMedicalDevice();
		value.deviceType = NTypes.toString(new HNString(getPointer(0)));
		value.deviceManufacturer = NTypes.toString(new HNString(getPointer(8)));
		value.deviceMake = NTypes.toString(new HNString(getPointer(16)));
		value.deviceModel = NTypes.toString(new HNString(getPointer(24)));
		value.deviceSerialNumber = NTypes.toString(new HNString(getPointer(32)));
		value.comment = NTypes.toString(new HNString(getPointer(40)));
		return value;
	}

	@Override
	protected void doSetObject(ANMedicalDevice value) {
		// Six nested tries, one per wrapper: whichever step throws, each wrapper already created
		// is disposed, innermost first, so comment is released before deviceType.
		NStringWrapper deviceType = new NStringWrapper(value.deviceType);
		try {
			NStringWrapper deviceManufacturer = new NStringWrapper(value.deviceManufacturer);
			try {
				NStringWrapper deviceMake = new NStringWrapper(value.deviceMake);
				try {
					NStringWrapper deviceModel = new NStringWrapper(value.deviceModel);
					try {
						NStringWrapper deviceSerialNumber = new NStringWrapper(value.deviceSerialNumber);
						try {
							NStringWrapper comment = new NStringWrapper(value.comment);
							try {
								// Handle order must match CreateN's parameter list, which follows
								// the field offsets; the structure is passed last as the output.
								NResult.check(ANMedicalDeviceCreateN(deviceType.getHandle(), deviceManufacturer.getHandle(), deviceMake.getHandle(), deviceModel.getHandle(), deviceSerialNumber.getHandle(), comment.getHandle(), this));
							} finally {
								comment.dispose();
							}
						} finally {
							deviceSerialNumber.dispose();
						}
					} finally {
						deviceModel.dispose();
					}
				} finally {
					deviceMake.dispose();
				}
			} finally {
				deviceManufacturer.dispose();
			}
		} finally {
			deviceType.dispose();
		}
	}
}
