/*
 * Holds a capture date and time as public mutable fields and registers the class as a structure
 * type, paired with BDIFCaptureDateTimeData as its native layout. The constructor stores each part
 * as given without checking ranges.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.BDIFCaptureDateTimeData;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Capture date and time of a biometric data interchange record.
 */
public final class BDIFCaptureDateTime {

	public short year;
	/**
	 * Java bytes are signed, so month, day, hour, minute and second hold -128 to 127. Values such
	 * as 12 or 59 fit, and nothing here rejects 0 or 13.
	 */
	public byte month;
	public byte day;
	public byte hour;
	public byte minute;
	public byte second;
	public short millisecond;

	static {
		Native.register(BDIFCaptureDateTime.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return BdifCaptureDateTimeTypeOf(hType);
			}
		}, BDIFCaptureDateTime.class, BDIFCaptureDateTimeData.class);
	}

	public BDIFCaptureDateTime(short year, byte month, byte day, byte hour, byte minute, byte second, short millisecond) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.millisecond = millisecond;
	}

	private static native int BdifCaptureDateTimeTypeOf(HNObjectByReference hType);
}
