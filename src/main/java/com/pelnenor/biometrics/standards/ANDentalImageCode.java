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
 * Dental image view codes.
 */
public enum ANDentalImageCode implements NEnum {

	/**
	 * Extra Oral, Natural State Frontal image(s).
	 */
	EXTRA_ORAL_FRONTAL_NATURAL_STATE(1),
	/**
	 * Extra Oral, With Incisions Present Frontal image(s).
	 */
	EXTRA_ORAL_FRONTAL_WITH_INCISIONS_PRESENT(2),
	/**
	 * Extra Oral, Lips Retracted Frontal image(s).
	 */
	EXTRA_ORAL_FRONTAL_LIPS_RETRACTED(3),
	/**
	 * Extra Oral, Oblique Left View.
	 */
	EXTRA_ORAL_OBLIQUE_LEFT(4),
	/**
	 * Extra Oral, Oblique Right View.
	 */
	EXTRA_ORAL_OBLIQUE_RIGHT(5),
	/**
	 * Extra Oral, Profile Left View.
	 */
	EXTRA_ORAL_PROFILE_LEFT(6),
	/**
	 * Extra Oral, Profile Right View.
	 */
	EXTRA_ORAL_PROFILE_RIGHT(7),
	/**
	 * Intra Oral, Frontal Jaws Open View, Upper Teeth image(s).
	 */
	INTRA_ORAL_FRONTAL_JAWS_OPEN_UPPER_TEETH(8),
	/**
	 * Intra Oral, Frontal Jaws Open View, Lower Teeth image(s).
	 */
	INTRA_ORAL_FRONTAL_JAWS_OPEN_LOWER_TEETH(9),
	/**
	 * Intra Oral, Frontal Jaws Open View, Both Upper And Lower Teeth image(s).
	 */
	INTRA_ORAL_FRONTAL_JAWS_OPEN_BOTH_TEETH(10),
	/**
	 * Intra Oral, Facial View, Upper Right Teeth image(s).
	 */
	INTRA_ORAL_FACIAL_UPPER_RIGHT_TEETH(11),
	/**
	 * Intra Oral, Facial View, Upper Left Teeth image(s).
	 */
	INTRA_ORAL_FACIAL_UPPER_LEFT_TEETH(12),
	/**
	 * Intra Oral, Facial View, Lower Right Teeth image(s).
	 */
	INTRA_ORAL_FACIAL_LOWER_RIGHT_TEETH(13),
	/**
	 * Intra Oral, Facial View, Lower Left Teeth image(s).
	 */
	INTRA_ORAL_FACIAL_LOWER_LEFT_TEETH(14),
	/**
	 * Intra Oral, Facial View, Both Right Teeth image(s).
	 */
	INTRA_ORAL_FACIAL_BOTH_RIGHT_TEETH(15),
	/**
	 * Intra Oral, Facial View, Both Left Teeth image(s).
	 */
	INTRA_ORAL_FACIAL_BOTH_LEFT_TEETH(16),
	/**
	 * Intra Oral, Lingual View, Upper Right Teeth image(s).
	 */
	INTRA_ORAL_LINGUAL_UPPER_RIGHT_TEETH(17),
	/**
	 * Intra Oral, Lingual View, Upper Left Teeth image(s).
	 */
	INTRA_ORAL_LINGUAL_UPPER_LEFT_TEETH(18),
	/**
	 * Intra Oral, Lingual View, Lower Right Teeth image(s).
	 */
	INTRA_ORAL_LINGUAL_LOWER_RIGHT_TEETH(19),
	/**
	 * Intra Oral, Lingual View, Lower Left Teeth image(s).
	 */
	INTRA_ORAL_LINGUAL_LOWER_LEFT_TEETH(20),
	/**
	 * Intra Oral, Lingual View, Both Right Teeth image(s).
	 */
	INTRA_ORAL_LINGUAL_BOTH_RIGHT_TEETH(21),
	/**
	 * Intra Oral, Lingual View, Both Left Teeth image(s).
	 */
	INTRA_ORAL_LINGUAL_BOTH_LEFT_TEETH(22),
	/**
	 * Intra Oral, Lingual View, Upper Front Teeth image(s).
	 */
	INTRA_ORAL_LINGUAL_UPPER_FRONT_TEETH(23),
	/**
	 * Intra Oral, Lingual View, Lower Front Teeth image(s).
	 */
	INTRA_ORAL_LINGUAL_LOWER_FRONT_TEETH(24),
	/**
	 * Intra Oral, Occlusal View, Full Upper Teeth image(s).
	 */
	INTRA_ORAL_OCCLUSAL_FULL_UPPER_TEETH(25),
	/**
	 * Intra Oral, Occlusal View, Full Lower Teeth image(s).
	 */
	INTRA_ORAL_OCCLUSAL_FULL_LOWER_TEETH(26),
	/**
	 * Intra Oral, Occlusal View, Upper Right Teeth image(s).
	 */
	INTRA_ORAL_OCCLUSAL_UPPER_RIGHT_TEETH(27),
	/**
	 * Intra Oral, Occlusal View, Upper Left Teeth image(s).
	 */
	INTRA_ORAL_OCCLUSAL_UPPER_LEFT_TEETH(28),
	/**
	 * Intra Oral, Occlusal View, Lower Right Teeth image(s).
	 */
	INTRA_ORAL_OCCLUSAL_LOWER_RIGHT_TEETH(29),
	/**
	 * Intra Oral, Occlusal View, Lower Left Teeth image(s).
	 */
	INTRA_ORAL_OCCLUSAL_LOWER_LEFT_TEETH(30),
	/**
	 * Intra Oral, Occlusal View, Upper Front Teeth image(s).
	 */
	INTRA_ORAL_OCCLUSAL_UPPER_FRONT_TEETH(31),
	/**
	 * Intra Oral, Occlusal View, Lower Front Teeth image(s).
	 */
	INTRA_ORAL_OCCLUSAL_LOWER_FRONT_TEETH(32),
	/**
	 * Intra Oral, Palate image(s).
	 */
	INTRA_ORAL_PALATE(33),
	/**
	 * Intra Oral, Tongue Upper Surface.
	 */
	INTRA_ORAL_TONGUE_UPPER_SURFACE(34),
	/**
	 * Intra Oral, Tongue Lower Area image(s).
	 */
	INTRA_ORAL_TONGUE_LOWER_AREA(35),
	/**
	 * Intra Oral, Cheek Right Interior image(s).
	 */
	INTRA_ORAL_CHEEK_RIGHT_INTERIOR(36),
	/**
	 * Intra Oral, Cheek Left Interior image(s).
	 */
	INTRA_ORAL_CHEEK_LEFT_INTERIOR(37),
	/**
	 * Intra Oral, Pharynx image(s).
	 */
	INTRA_ORAL_PHARYNX(38),
	/**
	 * Intra Oral, Lips Inside Upper image(s).
	 */
	INTRA_ORAL_LIPS_INSIDE_UPPER(39),
	/**
	 * Intra Oral, Lips Inside Lower image(s).
	 */
	INTRA_ORAL_LIPS_INSIDE_LOWER(40);

	/**
	 * Built after the constants exist, so every value is already set. Codes start at 1, so no
	 * constant has value 0. The numbering runs from 1 to 40 without gaps.
	 */
	private static final Map<Integer, ANDentalImageCode> lookup = NTypes.getEnumMap(ANDentalImageCode.class);
	private int value;

	static {
		// Binds ANDentalImageCodeTypeOf to the library during class initialization. It must run
		// before the type map's callback can call into native code.
		Native.register(ANDentalImageCode.class, NBiometrics.NATIVE_LIBRARY);
		// The callback only wraps the native call, so the lookup is delayed until the type map
		// asks for it.
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return ANDentalImageCodeTypeOf(phType);
			}
		}, ANDentalImageCode.class);
	}

	/**
	 * Each constant keeps its own code, so declaration order and ordinal() play no part in the
	 * numeric value.
	 */
	private ANDentalImageCode(int value) {
		this.value = value;
	}

	/**
	 * Gets the int value of the constant.
	 * @return an int value representation.
	 */
	@Override
	public int getValue() {
		return value;
	}

	private static native int ANDentalImageCodeTypeOf(HNObjectByReference phType);

	/**
	 * Returns an enum constant for the specified value.
	 * @param value an int value of the enum constant to be returned.
	 * @return an enum constant with the specified value behind it.
	 */
	public static ANDentalImageCode get(int value) {
		// The value is looked up in the map, so a gap in the numbering cannot shift the constants
		// that follow it.
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Gets the native type of this type.
	 * @return the native type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		int result = ANDentalImageCodeTypeOf(phType);
		// A failing result code is checked before phType is read, so an unset handle is never
		// wrapped.
		NResult.check(result);
		HNObject hType = phType.getValue();
		try {
			// If this call throws, hType still holds the raw handle and the finally block passes
			// it to unref.
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// Ownership of the handle has passed to the returned object
			hType = null;
			return type;
		} finally {
			// hType is null once the returned NType owns the handle, so an owned handle is not
			// released twice.
			NObject.unref(hType);
		}
	}
}
