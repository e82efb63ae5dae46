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
 * The enum <code>SCardChallengeQualifier</code> class represents the possible values of Challenge Qualifier indicator
 * in Smart Cards specification.
 */
public enum SCardChallengeQualifier implements NEnum {

	/**
	 * These integers are what getValue hands to native code and what get accepts back. Keep them
	 * in step with the native enumeration.
	 */
	UNSPECIFIED(0),
	UTF8_CODING(1)
	;

	static {
		// Binds SCardChallengeQualifierTypeOf before addEnum's callback can invoke it.
		Native.register(SCardChallengeQualifier.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference phType) {
				return SCardChallengeQualifier.SCardChallengeQualifierTypeOf(phType);
			}
		}, SCardChallengeQualifier.class);
	}

	/**
	 * Keyed by getValue, so UNSPECIFIED and UTF8_CODING must keep distinct values.
	 */
	private static Map<Integer, SCardChallengeQualifier> lookup = NTypes.getEnumMap(SCardChallengeQualifier.class);

	public static SCardChallengeQualifier get(int value) {
	    return NTypes.getEnum(value, lookup);
	}

	/**
	 * Gets type of this type.
	 * @return type for this type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(SCardChallengeQualifierTypeOf(phType));
		HNObject hType = phType.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// Ownership of the handle has passed to the returned object.
			hType = null;
			return type;
		} finally {
			// A handle reaches this unref only when fromHandle threw before ownership passed.
			NObject.unref(hType);
		}
	}

	private static native int SCardChallengeQualifierTypeOf(HNObjectByReference phType);

	private int value;

	private SCardChallengeQualifier(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

}
