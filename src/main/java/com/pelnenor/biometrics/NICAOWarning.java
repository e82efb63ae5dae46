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

/**
 * Enum which gives detailed descriptions for problems that can occur during face detection.
 */
public enum NICAOWarning implements NEnum {
	/**
	 * Each member is a single distinct bit, so several warnings fit in one int. For example,
	 * 0x00000006 is ROLL_LEFT together with ROLL_RIGHT, and 0x00080000 | 0x00100000 = 0x00180000
	 * is BLINK with MOUTH_OPEN.
	 */
	FACE_NOT_DETECTED(0x00000001),
	ROLL_LEFT(0x00000002),
	ROLL_RIGHT(0x00000004),
	YAW_LEFT(0x00000008),
	YAW_RIGHT(0x00000010),
	PITCH_UP(0x00000020),
	PITCH_DOWN(0x00000040),
	TOO_NEAR(0x00000080),
	TOO_FAR(0x00000100),
	TOO_NORTH(0x00000200),
	TOO_SOUTH(0x00000400),
	TOO_EAST(0x00000800),
	TOO_WEST(0x00001000),
	SHARPNESS(0x00002000),
	BACKGROUND_UNIFORMITY(0x00004000),
	GRAYSCALE_DENSITY(0x00008000),
	SATURATION(0x00010000),
	EXPRESSION(0x00020000),
	DARK_GLASSES(0x00040000),
	BLINK(0x00080000),
	MOUTH_OPEN(0x00100000),
	LOOKING_AWAY(0x00200000),
	RED_EYE(0x00400000),
	FACE_DARKNESS(0x00800000),
	UNNATURAL_SKIN_TONE(0x01000000),
	WASHED_OUT(0x02000000),
	PIXELATION(0x04000000),
	SKIN_REFLECTION(0x08000000),
	GLASSES_REFLECTION(0x10000000);

	private static final Map<Integer, NICAOWarning> lookup = NTypes.getEnumMap(NICAOWarning.class);

	private final int value;

	static {
		// Native methods are bound before the type registration, because its typeOf calls
		// NIcaoWarningsTypeOf.
		Native.register(NICAOWarning.class, NBiometrics.NATIVE_LIBRARY);

		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pNewType) {
				return NIcaoWarningsTypeOf(pNewType);
			}
		}, NICAOWarning.class);
	}

	private NICAOWarning(int value) {
		this.value = value;
	}

	/**
	 * Bound to the native function by this exact name, which is spelled differently from the enum.
	 */
	private static native int NIcaoWarningsTypeOf(HNObjectByReference objectType);

	/**
	 * Returns <code>NICAOWarning</code> enumeration member.
	 *
	 * @param value Integral value corresponding to enumeration member.
	 *
	 * @return <code>NICAOWarning</code> enumeration member.
	 */
	public static NICAOWarning get(int value) {
		// Maps one integer to one member. Use getSet for a value that combines several bits.
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Returns collection of <code>NICAOWarning</code> enumeration members corresponding
	 * to bit flags set in specified value.
	 *
	 * @param value Integral value corresponding to bit flags which are set for wanted
	 *              <code>NICAOWarning</code> enumeration members.
	 *
	 * @return Collection of <code>NICAOWarning</code> enumeration members.
	 */
	public static EnumSet<NICAOWarning> getSet(int value) {
		// Decodes a combined mask into the members whose bits are set. For example, 0x00000006
		// gives ROLL_LEFT and ROLL_RIGHT.
		return NTypes.getEnumSet(value, lookup, NICAOWarning.class);
	}

	/**
	 * Retrieves new type for the NICAOWarning class.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference pType = new HNObjectByReference();
		NResult.check(NIcaoWarningsTypeOf(pType));
		HNObject handle = pType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// The handle is released only if wrapping it fails.
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	@Override
	public int getValue() {
		return value;
	}
}
