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

/*
 * Source Reference Number (SRN) field cardinality.
 */
public enum ANSrnCardinality implements NEnum {

	/** The number of SRN fields in the source image data record is unknown. */
	UNSPECIFIED(0),

	/** The source image data record contains one SRN field. */
	ONE_TO_ONE(1),

	/** The source image data record contains more than one SRN field. */
	ONE_TO_MANY(2),

	/** Cardinality of the source image data record is not determined. */
	MANY_TO_MANY(3);

	static {
		// Registration runs after the constants exist and before lookup below is built, since
		// static initializers run in textual order.
		Native.register(ANSrnCardinality.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return ANSrnCardinalityTypeOf(phType);
			}
		}, ANSrnCardinality.class);
	}

	private int value;

	/**
	 * getValue returns this code, so these numbers, not declaration order, define each constant's
	 * value.
	 */
	private ANSrnCardinality(int n) {
		value = n;
	}

	/**
	 * Keyed by each constant's code, 0 through 3; get relies on it to reverse getValue.
	 */
	private static final Map<Integer, ANSrnCardinality> lookup = NTypes.getEnumMap(ANSrnCardinality.class);

	/**
	 * @param value
	 * @return SRN cardinality by <code>value</code> parameter value, or <code>null</code> if it was not defined.
	 */
	public static ANSrnCardinality get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * @see com.pelnenor.lang.NEnum#getValue()
	 */
	@Override
	public int getValue() {
		return value;
	}

	private static native int ANSrnCardinalityTypeOf(HNObjectByReference phType);

	public static NType nativeTypeOf() {
		NType handle = null;
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(ANSrnCardinalityTypeOf(phType));
		HNObject hType = phType.getValue();
		try {
			handle = NObject.fromHandle(hType, true, true, NType.class);
			// the returned object now owns the handle
			hType = null;
		} finally {
			// Frees the handle only if fromHandle threw; otherwise hType is null.
			NObject.unref(hType);
		}
		return handle;
	}
}
