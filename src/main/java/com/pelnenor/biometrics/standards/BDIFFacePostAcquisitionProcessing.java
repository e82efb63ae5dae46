/*
 * Maps native flags for post-acquisition processing of a face image to Java constants.
 * NO_POST_ACQUISITION_PROCESSING is 0 and every other constant is a single bit. get resolves one
 * value and getSet resolves a combined mask, both through a map built once from the constants. The
 * static block runs before that map is built; it binds the native methods and registers the enum
 * with NTypeMap. nativeTypeOf returns the native type descriptor.
 */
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

public enum BDIFFacePostAcquisitionProcessing implements NEnum {
	/**
	 * Being 0, the first constant sets no bit in a combined mask; 3 is ROTATED (1) plus CROPPED
	 * (2).
	 */
	NO_POST_ACQUISITION_PROCESSING(0), ROTATED(1), CROPPED(2), DOWNSAMPLED(4), WHITE_BALANCE_ADJUSTED(8), MULTIPLY_COMPRESSED(16), INTERPOLATED(32),
	/**
	 * Bits jump from 1024 (bit 10) to 65536 (bit 16); bits 11 to 15 have no constant here.
	 */
	CONTRAST_STRETCHED(64), POSE_CORRECTED(128), MULTI_VIEW_IMAGE(256), AGE_PROGRESSED(512), SUPER_RESOLUTION_PROCESSED(1024), AXIS_ANGLE_CORRECTED(65536),
	COLOR_SHIFTED(131072), DISTORTION_CORRECTED(262144), Grayscale(524288), ILLUMINATION_TRANSFORM(1048576), IMAGE_LEVEL_FUSION(2097152),
	SIMULATED_NEAR_IR(4194304);

	static {
		Native.register(BDIFFacePostAcquisitionProcessing.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hPostAcquisitionProcessing) {
				return BdifFacePostAcquisitionProcessingTypeOf(hPostAcquisitionProcessing);
			}
		}, BDIFFacePostAcquisitionProcessing.class);
	}

	private static final Map<Integer, BDIFFacePostAcquisitionProcessing> lookup = NTypes.<BDIFFacePostAcquisitionProcessing> getEnumMap(BDIFFacePostAcquisitionProcessing.class);

	private static native int BdifFacePostAcquisitionProcessingTypeOf(HNObjectByReference hType);

	public static BDIFFacePostAcquisitionProcessing get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static EnumSet<BDIFFacePostAcquisitionProcessing> getSet(int value) {
		return NTypes.getEnumSet(value, lookup, BDIFFacePostAcquisitionProcessing.class);
	}

	public static NType nativeTypeOf() {
		final HNObjectByReference ref = new HNObjectByReference();
		NResult.check(BdifFacePostAcquisitionProcessingTypeOf(ref));
		final HNObject value = ref.getValue();
		// False until fromHandle succeeds; the finally block then passes null to unref so the
		// wrapped handle is not released.
		boolean success = false;
		try {
			final NType _value = NObject.fromHandle(value, true, true, NType.class);
			success = true;
			return _value;
		} finally {
			// once wrapped, the returned object owns the handle
			NObject.unref(success ? null : value);
		}
	}

	private int value;

	private BDIFFacePostAcquisitionProcessing(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
