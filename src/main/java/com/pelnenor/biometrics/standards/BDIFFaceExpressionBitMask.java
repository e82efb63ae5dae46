/*
 * Maps the native face-expression bit flags to Java constants and back. Each constant carries a
 * distinct power-of-two value. get resolves one int and getSet resolves a combined mask, both
 * through a map built once from the constants. A static block binds the native methods and
 * registers the enum with NTypeMap, and nativeTypeOf asks the native library for the matching
 * NType.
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

public enum BDIFFaceExpressionBitMask implements NEnum {
	/**
	 * Values are single bits, so a mask of 6 is NEUTRAL (2) plus SMILE (4).
	 */
	SPECIFIED(1), NEUTRAL(2), SMILE(4), RAISED_BROWS(8), EYES_AWAY(16), SQUINTING(32), FROWNING(64), VENDOR(128);

	static {
		// Binding must happen before any native method here is called, including the type-of
		// callback below.
		Native.register(BDIFFaceExpressionBitMask.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hExpressionBitMaskType) {
				return BdifFaceExpressionBitMaskTypeOf(hExpressionBitMaskType);
			}
		}, BDIFFaceExpressionBitMask.class);
	}

	private static final Map<Integer, BDIFFaceExpressionBitMask> lookup = NTypes.<BDIFFaceExpressionBitMask> getEnumMap(BDIFFaceExpressionBitMask.class);

	private static native int BdifFaceExpressionBitMaskTypeOf(HNObjectByReference hType);

	public static BDIFFaceExpressionBitMask get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static EnumSet<BDIFFaceExpressionBitMask> getSet(int value) {
		return NTypes.getEnumSet(value, lookup, BDIFFaceExpressionBitMask.class);
	}

	public static NType nativeTypeOf() {
		final HNObjectByReference ref = new HNObjectByReference();
		NResult.check(BdifFaceExpressionBitMaskTypeOf(ref));
		final HNObject value = ref.getValue();
		// Stays false if fromHandle throws, so the finally block releases the raw handle; on
		// success unref receives null and the handle is kept.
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

	private BDIFFaceExpressionBitMask(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

}
