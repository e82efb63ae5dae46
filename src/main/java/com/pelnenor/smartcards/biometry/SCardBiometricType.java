package com.pelnenor.smartcards.biometry;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;

import java.util.EnumSet;
import java.util.Map;

/**
 * The enum <code>SCardBiometricType</code> class represents the possible values of Biometric Type indicator in Smart Cards
 * specification.
 */
public enum SCardBiometricType implements NEnum {

	/**
	 * Multiple biometrics, use at least one finger, iris or equivalent
	 */
	MULTIPLE_BIOMETRICS(0x0001),

	/**
	 * Facial recognition.
	 */
	FACIAL_FEATURES(0x0002),

	/**
	 * Voice recognition.
	 */
	VOICE(0x0004),

	/**
	 * Fingerprint recognition.
	 */
	FINGERPRINT(0x0008),

	/**
	 * Iris recognition.
	 */
	IRIS(0x0010),

	/**
	 * Retina recognition.
	 */
	RETINA(0x0020),

	/**
	 * Hand geometry recognition.
	 */
	HAND_GEOMETRY(0x0040),

	/**
	 * Signature dynamics.
	 */
	SIGNATURE_DYNAMICS(0x0080),

	/**
	 * Keystroke dynamics.
	 */
	KEYSTROKE_DYNAMICS(0x0100),

	/**
	 * Lip movement.
	 */
	LIP_MOVEMENT(0x0200),

	/**
	 * Thermal face image.
	 */
	THERMAL_FACE_IMAGE(0x0400),

	/**
	 * Thermal hand image.
	 */
	THERMAL_HAND_IMAGE(0x0800),

	/**
	 * Gait recognition.
	 */
	GAIT(0x1000),

	/**
	 * Body odor lines.
	 */
	BODY_ODOR(0x2000),

	/**
	 * DNA.
	 */
	DNA(0x4000),

	/**
	 * Ear shape.
	 */
	EAR_SHAPE(0x8000),

	/**
	 * Finger geometry.
	 */
	FINGER_GEOMETRY(0x10000),

	/**
	 * Palm print.
	 */
	PALM_PRINT(0x20000),

	/**
	 * Vein pattern.
	 */
	VEIN_PATTERN(0x40000),

	/**
	 * Foot print.
	 */
	FOOT_PRINT(0x80000),
	;

	static {
		// Binds SCardBiometricTypeTypeOf before addEnum's callback can invoke it.
		Native.register(SCardBiometricType.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference phType) {
				return SCardBiometricType.SCardBiometricTypeTypeOf(phType);
			}
		}, SCardBiometricType.class);
	}

	/**
	 * Each constant is a single bit, from 0x0001 up to 0x80000, so one field can carry several
	 * types at once.
	 */
	private static Map<Integer, SCardBiometricType> lookup = NTypes.getEnumMap(SCardBiometricType.class);

	public static SCardBiometricType get(int value) {
	    // Expects exactly one constant's value. A combined mask such as 0x0018 matches no single
	    // key in the lookup.
	    return NTypes.getEnum(value, lookup);
	}

	/**
	 * Use this for combined masks. For example, 0x0018 is FINGERPRINT 0x0008 together with IRIS
	 * 0x0010.
	 */
	public static EnumSet<SCardBiometricType> getSet(int value) {
	    return NTypes.getEnumSet(value, lookup, SCardBiometricType.class);
	}

	/**
	 * Gets type of this type.
	 * @return type for this type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(SCardBiometricTypeTypeOf(phType));
		HNObject hType = phType.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// Ownership of the handle has passed to the returned object.
			hType = null;
			return type;
		} finally {
			// A handle reaches this unref only when fromHandle threw.
			NObject.unref(hType);
		}
	}

	private static native int SCardBiometricTypeTypeOf(HNObjectByReference phType);

	private int value;

	private SCardBiometricType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

}
