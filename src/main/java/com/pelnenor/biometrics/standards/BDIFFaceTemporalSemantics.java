/*
 * Java enum mirroring a native enumeration of temporal-semantics codes, where each constant
 * carries the integer the native library uses rather than relying on its ordinal. get turns an
 * integer back into a constant through a map built once from the constants. nativeTypeOf asks the
 * native library for the matching type object and wraps it as an NType. The static block binds the
 * native method to the library first, then registers this enum with NTypeMap using that method as
 * the type lookup.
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

public enum BDIFFaceTemporalSemantics implements NEnum {

	ONE_REPRESENTATION_IS_PRESENT(0),

	RELATIONSHIP_UNSPECIFIED(1),

	IRREGULAR_INTERVALS_SINGLE_SESSION(2),

	IRREGULAR_INTERVALS_MULTIPLE_SESSIONS(3),

	NUMBER_OF_MILLISECONDS(4),

	/**
	 * The stored code differs from the ordinal here: this constant has ordinal 5 but value 65535,
	 * so conversions must go through getValue and get, never ordinal.
	 */
	REGULAR_INTERVALS_EXCEEDING_FFFE(65535);

	private static final Map<Integer, BDIFFaceTemporalSemantics> lookup = NTypes.getEnumMap(BDIFFaceTemporalSemantics.class);
	private int value;

	private BDIFFaceTemporalSemantics(int value) {
		this.value = value;
	}

	private static native int BdifFaceTemporalSemanticsTypeOf(HNObjectByReference typeRef);

	public static BDIFFaceTemporalSemantics get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference handleRef = new HNObjectByReference();
		NResult.check(BdifFaceTemporalSemanticsTypeOf(handleRef));
		HNObject ptr = handleRef.getValue();
		try {
			NType type = NObject.fromHandle(ptr, true, true, NType.class);
			// the handle is now owned by the returned type
			ptr = null;
			return type;
		} finally {
			NObject.unref(ptr);
		}
	}

	@Override
	public int getValue() {
		return value;
	}

	static {
		Native.register(BDIFFaceTemporalSemantics.class, NBiometrics.NATIVE_LIBRARY);

		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeRef) {
				return BdifFaceTemporalSemanticsTypeOf(typeRef);
			}
		}, BDIFFaceTemporalSemantics.class);
	}

}
