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
* This flags type defines the lip print characterization code.
*/
public enum ANCheiloscopicCharacterizationCode implements NEnum {

	/**
	 * Each constant except UNSPECIFIED(0) is a single bit. Left-side marks use 0x1 to 0x20, the
	 * center indicator uses 0x100, and right-side marks use 0x1000 to 0x20000.
	 */
	UNSPECIFIED(0x0),

	LEFT_VERTICAL_GROOVE(0x1),

	LEFT_PARTIAL_LENGTH_VERTICAL_GROOVE(0x2),

	LEFT_BRANCHED_GROOVE(0x4),

	LEFT_INTERSECTED_GROOVE(0x8),

	LEFT_RETICULAR_GROOVE(0x10),

	LEFT_OTHER_PATTERN(0x20),

	CENTER_LIP_INDICATOR(0x100),

	RIGHT_VERTICAL_GROOVE(0x1000),

	RIGHT_PARTIAL_LENGTH_VERTICAL_GROOVE(0x2000),

	RIGHT_BRANCHED_GROOVE(0x4000),

	RIGHT_INTERSECTED_GROOVE(0x8000),

	RIGHT_RETICULAR_GROOVE(0x10000),

	RIGHT_OTHER_PATTERN(0x20000);

	/**
	 * Holds one entry per declared constant, keyed by its single value.
	 */
	private static final Map<Integer, ANCheiloscopicCharacterizationCode> lookup = NTypes.getEnumMap(ANCheiloscopicCharacterizationCode.class);

	static {
		Native.register(ANCheiloscopicCharacterizationCode.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANCheiloscopicCharacterizationCodeTypeOf(hType);
			}
		}, ANCheiloscopicCharacterizationCode.class);
	}

	private int value;

	ANCheiloscopicCharacterizationCode(int value) {
		this.value = value;
	}
	
	/**
	* Returns enum with specified value or <b>null</b> if enum with requested value is not defined.
	* @param value Requested value.
	* @return Enum with specified value or <b>null</b> if enum with requested value is not defined.
	*/
	public static ANCheiloscopicCharacterizationCode get(int value) {
		// Only exact declared values resolve. For example, LEFT_VERTICAL_GROOVE |
		// RIGHT_VERTICAL_GROOVE gives 0x1 | 0x1000 = 0x1001, which no constant declares, so
		// get(0x1001) returns null.
		return NTypes.getEnum(value, lookup);
	}

	private native static int ANCheiloscopicCharacterizationCodeTypeOf(HNObjectByReference ppType);

	public static NType nativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		NResult.check(ANCheiloscopicCharacterizationCodeTypeOf(ppType));
		HNObject handle = ppType.getValue();
		try {
			// Ownership passes to the returned type, so the local is cleared before the finally
			// block runs.
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// the returned type now owns the handle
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
