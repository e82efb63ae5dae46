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
 * Enumeration that defines BDIFFP Segmentation Status.
 *
 */
public enum BDIFFPSegmentationStatus implements NEnum {

	/**
	 * Unknown.
	 */
	UNKNOWN(0),

	/**
	 * Successful.
	 */
	SUCCESSFUL(1),

	/**
	 * Multi finger impression.
	 */
	MULTI_FINGER_IMPRESSION(2),

	/**
	 * Failed.
	 */
	FAILED(3);

	/**
	 * Built once at class initialization, after all four constants exist; get() resolves integers
	 * through it.
	 */
	private static final Map<Integer, BDIFFPSegmentationStatus> lookup = NTypes.getEnumMap(BDIFFPSegmentationStatus.class);

	////// start native block //////
	static {
		// Binds BdifFPSegmentationStatusTypeOf to the library; this must happen before the
		// callback below calls it.
		Native.register(BDIFFPSegmentationStatus.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference handle) {
				return BdifFPSegmentationStatusTypeOf(handle);
			}
		}, BDIFFPSegmentationStatus.class);
	}

	private static native int BdifFPSegmentationStatusTypeOf(HNObjectByReference handle);
	////// end native block //////

	private int value;

	/**
	 * getValue returns this number, not the ordinal, so reordering constants keeps their values.
	 */
	private BDIFFPSegmentationStatus(int value) {
		this.value = value;
	}

	/**
	 * Gets {@code BDIFFPSegmentationStatus} enum constant from integer value.
	 *
	 * @param value The integer value
	 * @return The {@code BDIFFPSegmentationStatus} enum constant
	 */
	public static BDIFFPSegmentationStatus get(int value) {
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
		NResult.check(BdifFPSegmentationStatusTypeOf(hType));
		HNObject hValue = hType.getValue();
		try {
			NType type = NObject.fromHandle(hValue, true, true, NType.class);
			// The returned type now owns the handle
			hValue = null;
			return type;
		} finally {
			// A live handle reaches unref only if fromHandle failed; after success hValue was
			// cleared.
			NObject.unref(hValue);
		}
	}

	@Override
	public int getValue() {
		return value;
	}

}
