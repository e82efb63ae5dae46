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
 * Distortion codes.
 */
public enum ANDistortionCode implements NEnum {

	/**
	 * Barrel Distortion.
	 */
	BARREL(1),
	/**
	 * Inflated Distortion.
	 */
	INFLATED(2),
	/**
	 * Pincushion Distortion.
	 */
	PINCUSHION(3);

	/**
	 * The constants exist before this initializer runs, so the map sees values 1 to 3. There is no
	 * constant for 0.
	 */
	private static final Map<Integer, ANDistortionCode> lookup = NTypes.getEnumMap(ANDistortionCode.class);
	private int value;

	static {
		// Binds ANDistortionCodeTypeOf during class initialization, before the registered callback
		// can first use it.
		Native.register(ANDistortionCode.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				// Evaluated only when the type map asks, not at registration time.
				return ANDistortionCodeTypeOf(phType);
			}
		}, ANDistortionCode.class);
	}

	private ANDistortionCode(int value) {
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

	private static native int ANDistortionCodeTypeOf(HNObjectByReference phType);

	/**
	 * Returns an enum constant for the specified value.
	 * @param value an int value of the enum constant to be returned.
	 * @return an enum constant with the specified value behind it.
	 */
	public static ANDistortionCode get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Gets the native type of this type.
	 * @return the native type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		int result = ANDistortionCodeTypeOf(phType);
		// The result is checked before the handle is read, so a failed call never reaches
		// fromHandle.
		NResult.check(result);
		HNObject hType = phType.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// Ownership of the handle has passed to the returned object
			hType = null;
			return type;
		} finally {
			// hType is null after a successful hand-off. It holds the raw handle only if
			// fromHandle threw.
			NObject.unref(hType);
		}
	}
}
