/*
 * Maps the image compression codes used by the native biometrics library onto Java constants and
 * exposes the enum's native type descriptor. Loading the class binds the native type-query
 * function and then registers the enum with the type map through a callback. That callback and
 * nativeTypeOf both reach the same native call. get turns a raw code back into its constant
 * through a code-keyed map.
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

import java.util.Map;

/**
 *
 * Enumeration for ANImageCompressionAlg
 */
public enum ANImageCompressionAlgorithm implements NEnum {

	/**
	 * Default (no compression)
	 */
	NONE(0),
	/**
	 * WSQ 0.20 bits/pixel
	 */
	WSQ_20(1),
	/**
	 * JPEG Baseline DCT Huffman
	 */
	JPEG_B(2),
	/**
	 * JPEG Lossless DCT Huffman
	 */
	JPEG_L(3),
	/**
	 * JPEG2000 Baseline
	 */
	JP2(4),
	/**
	 * JPEG2000 Lossless
	 */
	JP2_L(5),
	/**
	 * Portable Network Graphics
	 */
	PNG(6),
	/**
	 * Defined by vendor
	 */
	VENDOR(255);

	/**
	 * This map is built from the constants rather than indexed by ordinal because the codes are
	 * not contiguous: get(255) must give VENDOR, whose ordinal is 7.
	 */
	private static final Map<Integer, ANImageCompressionAlgorithm> lookup = NTypes
			.getEnumMap(ANImageCompressionAlgorithm.class);
	private int value;

	static {
		Native.register(ANImageCompressionAlgorithm.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(final HNObjectByReference pResult) {
				return ANImageCompressionAlgorithmTypeOf(pResult);
			}
		}, ANImageCompressionAlgorithm.class);
	}

	private static native int ANImageCompressionAlgorithmTypeOf(HNObjectByReference ppType);

	public static NType nativeTypeOf() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(ANImageCompressionAlgorithmTypeOf(ref));
		HNObject handle = ref.getValue();
		NType type;
		try {
			type = NObject.fromHandle(handle, true, true, NType.class);
		} catch (Throwable th) {
			NObject.unref(handle);
			throw th;
		}
		NObject.unref(null);
		return type;
	}

	private ANImageCompressionAlgorithm(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	public static ANImageCompressionAlgorithm get(int value) {
		return NTypes.getEnum(value, lookup);
	}
}
