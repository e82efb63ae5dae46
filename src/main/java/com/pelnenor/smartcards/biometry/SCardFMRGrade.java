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
 * The enum <code>SCardFMRGrade</code> class represents the possible values of FMR Grade indicator in Smart Cards
 * specification.
 */
public enum SCardFMRGrade implements NEnum {

	/**
	 * No indication is given.
	 */
	NO_INDICATION_GIVEN((byte) 0),

	/**
	 * Grade 1.
	 */
	FMR_GRADE_1((byte) 1),

	/**
	 * Grade 2.
	 */
	FMR_GRADE_2((byte) 2),

	/**
	 * Grade 3.
	 */
	FMR_GRADE_3((byte) 3),

	/**
	 * Grade 4.
	 */
	FMR_GRADE_4((byte) 4),

	/**
	 * Grade 5.
	 */
	FMR_GRADE_5((byte) 5),

	/**
	 * Grade 6.
	 */
	FMR_GRADE_6((byte) 6),
	;

	static {
		// Binds SCardFmrGradeTypeOf before addEnum's callback can invoke it.
		Native.register(SCardFMRGrade.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference phType) {
				return SCardFMRGrade.SCardFmrGradeTypeOf(phType);
			}
		}, SCardFMRGrade.class);
	}

	/**
	 * Keyed by the int values 0..6, so get takes plain ints, not bytes.
	 */
	private static final Map<Integer, SCardFMRGrade> LOOKUP = NTypes.getEnumMap(SCardFMRGrade.class);

	public static SCardFMRGrade get(int value) {
	    return NTypes.getEnum(value, LOOKUP);
	}

	private final int value;

	/**
	 * The byte literals widen to int unchanged, since 0..6 fit in a byte without sign change.
	 */
	private SCardFMRGrade(int value) {
		this.value = value;
	}

	/**
	 * Gets type of this type.
	 * @return type for this type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(SCardFmrGradeTypeOf(phType));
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

	private static native int SCardFmrGradeTypeOf(HNObjectByReference phType);

	@Override
	public int getValue() {
		return value;
	}

}
