/*
 * Lists face expression codes, each stored as a fixed int. The first static block binds the native
 * type-of function and registers the enum with NTypeMap. A later static block builds the
 * int-to-constant lookup used by get, and nativeTypeOf returns the native type description wrapped
 * as an NType.
 */
package com.pelnenor.biometrics;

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

public enum NLExpression implements NEnum {

	UNSPECIFIED(0),
	NEUTRAL(1),
	SMILE(2),
	SMILE_OPENED_JAW(3),
	RAISED_BROWS(4),
	EYES_AWAY(5),
	SQUINTING(6),
	FROWNING(7),
	/**
	 * UNKNOWN uses 65535, which is distinct from UNSPECIFIED at 0.
	 */
	UNKNOWN(65535);

	static {
		Native.register(NLExpression.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference result) {
				return NLExpressionTypeOf(result);
			}
		}, NLExpression.class);
	}

	private static final Map<Integer, NLExpression> lookup;

	private static native int NLExpressionTypeOf(HNObjectByReference result);

	/**
	 * Resolves a native int code through lookup, so it needs the second static block to have run.
	 */
	public static NLExpression get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Wraps the returned type handle as an NType. The handle is passed to NObject.unref in the
	 * finally block unless it was nulled after a successful wrap.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NLExpressionTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	static {
		// Static initializers run in textual order, so this map is filled after native
		// registration and before any later call to get.
		lookup = NTypes.getEnumMap(NLExpression.class);
	}

	private int val;

	@Override
	public int getValue() {
		return val;
	}

	private NLExpression(int v) {
		val = v;
	}
}
