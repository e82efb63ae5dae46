/*
 * Lists face expressions by native code and registers the enum with the native type map through
 * its native type-of callback. get resolves codes via the lookup map, and getValue returns them.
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
 * Expression of a face image.
 */
public enum BDIFFaceExpression implements NEnum {

	UNSPECIFIED(0),
	NEUTRAL(1),
	SMILE_CLOSED_JAW(2),
	SMILE_OPEN_JAW(3),
	RAISED_EYEBROWS(4),
	EYES_LOOKING_AWAY(5),
	SQUINTING(6),
	FROWNING(7),
	/**
	 * OTHER is 255 rather than 8, which leaves codes 8 to 254 without a constant. Its ordinal is
	 * 8, so only getValue gives 255.
	 */
	OTHER(255);

	static {
		Native.register(BDIFFaceExpression.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return BdifFaceExpressionTypeOf(hType);
			}
		}, BDIFFaceExpression.class);
	}

	private static native int BdifFaceExpressionTypeOf(HNObjectByReference hType);

	private static final Map<Integer, BDIFFaceExpression> lookup = NTypes.getEnumMap(BDIFFaceExpression.class);

	public static BDIFFaceExpression get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private final int value;

	private BDIFFaceExpression(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
