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

import java.util.Map;

/**
 * The enum <code>SCardBiometricSubtype</code> class represents the possible values of Biometric Sub-Type indicator in Smart Cards
 * specification.
 */
public enum SCardBiometricSubtype implements NEnum {

	/**
	 * When standard does not apply, i.e. for other than fingerprint or iris or if not specified
	 */
	NONE(0x00),

	/**
	 * Right eye.
	 */
	RIGHT(0x01),

	/**
	 * Left eye.
	 */
	LEFT(0x02),

	/**
	 * Right thumb.
	 */
	RIGHT_THUMB(0x05),

	/**
	 * Right pointer finger.
	 */
	RIGHT_POINTER_FINGER(0x09),

	/**
	 * Right middle finger.
	 */
	RIGHT_MIDDLE_FINGER(0x0D),

	/**
	 * Right ring finger.
	 */
	RIGHT_RING_FINGER(0x11),

	/**
	 * Right little finger.
	 */
	RIGHT_LITTLE_FINGER(0x15),

	/**
	 * Left thumb.
	 */
	LEFT_THUMB(0x06),

	/**
	 * Left pointer finger.
	 */
	LEFT_POINTER_FINGER(0x0A),

	/**
	 * Left middle finger.
	 */
	LEFT_MIDDLE_FINGER(0x0E),

	/**
	 * Left ring finger.
	 */
	LEFT_RING_FINGER(0x12),

	/**
	 * Left little finger.
	 */
	LEFT_LITTLE_FINGER(0x16),
	;

	static {
		// Binds SCardBiometricSubtypeTypeOf before addEnum's callback can invoke it.
		Native.register(SCardBiometricSubtype.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference phType) {
				return SCardBiometricSubtype.SCardBiometricSubtypeTypeOf(phType);
			}
		}, SCardBiometricSubtype.class);
	}

	/**
	 * Lookup goes by value, so declaration order does not matter. Right fingers run 0x05, 0x09 and
	 * so on in steps of 4, left fingers 0x06, 0x0A likewise. The low two bits match RIGHT 0x01 and
	 * LEFT 0x02.
	 */
	private static final Map<Integer, SCardBiometricSubtype> lookup = NTypes.getEnumMap(SCardBiometricSubtype.class);

	public static SCardBiometricSubtype get(int value) {
	    return NTypes.getEnum(value, lookup);
	}

	/**
	 * Gets type of this type.
	 * @return type for this type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(SCardBiometricSubtypeTypeOf(phType));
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

	private static native int SCardBiometricSubtypeTypeOf(HNObjectByReference phType);

	private int value;

	/**
	 * The value is what crosses to native code, so it must stay as declared.
	 */
	private SCardBiometricSubtype(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

}
