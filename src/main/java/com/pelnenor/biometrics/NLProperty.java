/*
 * Face property flags, each constant holding a single distinct bit. The static block binds the
 * native type-of function, named NLPropertiesTypeOf, and registers the enum with NTypeMap. A later
 * static block builds the lookup that get uses for one value and getSet uses to decode a combined
 * mask into an EnumSet.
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

import java.util.EnumSet;
import java.util.Map;

public enum NLProperty implements NEnum {

	SPECIFIED(0x00000001),
	GLASSES(0x00000002),
	MUSTACHE(0x00000004),
	BEARD(0x00000008),
	TEETH_VISIBLE(0x00000010),
	BLINK(0x00000020),
	MOUTH_OPEN(0x00000040),
	LEFT_EYE_PATCH(0x00000080),
	RIGHT_EYE_PATCH(0x00000100),
	BOTH_EYE_PATCH(0x00000200),
	DARK_GLASSES(0x00000400),
	DISTORTING_CONDITION(0x00000800),
	/**
	 * The flags jump from bit 0x800 to bit 0x01000000, so the bits in between are not used by this
	 * enum.
	 */
	HAT(0x01000000),
	SCARF(0x02000000),
	NO_EAR(0x04000000);

	static {
		Native.register(NLProperty.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference result) {
				return NLPropertiesTypeOf(result);
			}
		}, NLProperty.class);
	}

	private static final Map<Integer, NLProperty> lookup;

	private static native int NLPropertiesTypeOf(HNObjectByReference result);

	/**
	 * Intended for one flag value; for a combined mask, use getSet.
	 */
	public static NLProperty get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Decodes a whole mask. For example, 0x00000003 carries the SPECIFIED bit 0x1 and the GLASSES
	 * bit 0x2.
	 */
	public static EnumSet<NLProperty> getSet(int value) {
		return NTypes.getEnumSet(value, lookup, NLProperty.class);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NLPropertiesTypeOf(hType));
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
		// Runs after the registration block, because static initializers run in textual order; get
		// and getSet both read this map.
		lookup = NTypes.getEnumMap(NLProperty.class);
	}

	private int val;

	@Override
	public int getValue() {
		return val;
	}

	private NLProperty(int v) {
		val = v;
	}
}
