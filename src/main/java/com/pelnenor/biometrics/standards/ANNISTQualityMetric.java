/*
 * Pairs a BDIFFPPosition with a one-byte score as a mutable value class and registers it with
 * NTypeMap as a structure backed by ANNISTQualityMetricData. The native function bound in the
 * static block supplies the type descriptor both to nativeTypeOf and to the registered callback.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANNISTQualityMetricData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class ANNISTQualityMetric {

	public BDIFFPPosition position;
	/**
	 * Java bytes are signed, so a score above 127 reads as negative: the byte 0xC8 is 200 unsigned
	 * but -56 in this field.
	 */
	public byte score;

	public ANNISTQualityMetric(BDIFFPPosition position, byte score) {
		this.position = position;
		this.score = score;
	}

	public ANNISTQualityMetric() {
		this(BDIFFPPosition.UNKNOWN, (byte) 0x00);
	}

	private static native int ANNistQualityMetricTypeOf(HNObjectByReference hType);

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANNistQualityMetricTypeOf(hType));
		HNObject hValue = hType.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// the returned NType now owns the handle
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	static {
		Native.register(ANNISTQualityMetric.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference hType) {
				return ANNistQualityMetricTypeOf(hType);
			}
		}, ANNISTQualityMetric.class, ANNISTQualityMetricData.class);
    }
}
