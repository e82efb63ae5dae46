/*
 * Represents the compression of a finger image as integer codes 0 to 5 shared with the native
 * biometrics library. The static block binds the native type query and registers the enum with
 * NTypeMap; get looks a code up in a map keyed by code, and getValue returns it.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Map;

/**
 * Compression of a finger image.
 */
public enum FIRImageCompressionAlgorithm implements NEnum {

	UNCOMPRESSED_NO_BIT_PACKING(0),
	UNCOMPRESSED_BIT_PACKED(1),
	COMPRESSED_WSQ(2),
	COMPRESSED_JPEG(3),
	COMPRESSED_JPEG2000(4),
	PNG(5);

	static {
		Native.register(FIRImageCompressionAlgorithm.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return FirImageCompressionAlgorithmTypeOf(hType);
			}
		}, FIRImageCompressionAlgorithm.class);
	}

	private static native int FirImageCompressionAlgorithmTypeOf(HNObjectByReference hType);

	/**
	 * Built from the constants after the static block, so get(2) returns COMPRESSED_WSQ.
	 */
	private static final Map<Integer, FIRImageCompressionAlgorithm> lookup = NTypes.getEnumMap(FIRImageCompressionAlgorithm.class);

	public static FIRImageCompressionAlgorithm get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private FIRImageCompressionAlgorithm(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
