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
 * The enum <code>SCardAuthenticationType</code> class represents the possible values of Authentication Type indicator
 * in Smart Cards specification.
 */
public enum SCardAuthenticationType implements NEnum {

	/**
	 * Biometric image comparison is performed using image(s) on the card.
	 */
	COMPARISON_ON_CARD(0),

	/**
	 * Biometric image comparison data stored on card.
	 */
	WORK_SHARING_COMPARISON_ON_CARD(1),

	/**
	 * The entire biometric verification process is performed on the card.
	 */
	SYSTEM_ON_CARD(2)
	;

	static {
		// Binds SCardAuthenticationTypeTypeOf before addEnum's callback can invoke it.
		Native.register(SCardAuthenticationType.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference phType) {
				return SCardAuthenticationType.SCardAuthenticationTypeTypeOf(phType);
			}
		}, SCardAuthenticationType.class);
	}

	/**
	 * Keyed by getValue, so each constant needs a distinct value. A duplicate would collide here.
	 */
	private static final Map<Integer, SCardAuthenticationType> LOOKUP = NTypes.getEnumMap(SCardAuthenticationType.class);

	public static SCardAuthenticationType get(int value) {
	    return NTypes.getEnum(value, LOOKUP);
	}

	private final int value;

	/**
	 * These values are passed to native calls as they stand, so they must match the native
	 * numbering.
	 */
	private SCardAuthenticationType(int value) {
		this.value = value;
	}

	/**
	 * Gets type of this type.
	 * @return type for this type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(SCardAuthenticationTypeTypeOf(phType));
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

	private static native int SCardAuthenticationTypeTypeOf(HNObjectByReference phType);

	@Override
	public int getValue() {
		return value;
	}

}
