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
 * Bit-flag values, each a distinct power of two. Several actions can be combined into one int and
 * split apart again with getSet.
 */
public enum NLivenessAction implements NEnum {

	/**
	 * Asks user to keep still.
	 */
	KEEP_STILL(0x01),

	/**
	 * Asks user to blink eyes.
	 */
	BLINK(0x02),

	/**
	 * Asks user to rotate head.
	 */
	ROTATE_YAW(0x04),

	/**
	 * Asks user to keep rotating head.
	 */
	KEEP_ROTATING_YAW(0x08),

	/**
	 * Asks user to turn to centre.
	 */
	TURN_TO_CENTER(0x10),

	/**
	 * Asks user to rotate head left.
	 */
	TURN_LEFT(0x20),

	/**
	 * Asks user to rotate head right.
	 */
	TURN_RIGHT(0x40),

	/**
	 * Asks user to rotate head up.
	 */
	TURN_UP(0x80),

	/**
	 * Asks user to rotate head down.
	 */
	TURN_DOWN(0x100);

	private int value;

	private NLivenessAction(int value) {
		this.value = value;
	}

	static {
		// Must run before NLivenessActionTypeOf is called. It also registers this enum with the
		// native type map.
		Native.register(NLivenessAction.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference objectRef) {
				return NLivenessActionTypeOf(objectRef);
			}
		}, NLivenessAction.class);
	}

	/**
	 * @see com.pelnenor.lang.NEnum#getValue()
	 */
	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Keyed by getValue. It is built after the constants exist, since enum constants are
	 * initialized before other static fields.
	 */
	private static final Map<Integer, NLivenessAction> lookup = NTypes.getEnumMap(NLivenessAction.class);

	/**
	 * Finds enum equivalent to provided value.
	 * @param value Native value
	 * @return equivalent enum to native value
	 */
	public static NLivenessAction get(int value) {
		// Expects a single flag value. Use getSet for a combined mask.
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Gets enumSet representing flags defined in provided value.
	 * @param value Native values
	 * @return set of flags enabled in native value
	 */
	public static EnumSet<NLivenessAction> getSet(int value) {
		// Decodes a combined mask. For example, 0x22 gives {BLINK, TURN_LEFT}.
		return NTypes.getEnumSet(value, lookup, NLivenessAction.class);
	}

	/**
	 * Gets native type of this enum.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference handleRef = new HNObjectByReference();
		NResult.check(NLivenessActionTypeOf(handleRef));
		HNObject hType = handleRef.getValue();
		NType type;
		try {
			// On failure the type handle is released before the error is rethrown.
			type = NObject.fromHandle(hType, true, true, NType.class);
		} catch (Throwable e) {
			NObject.unref(hType);
			throw e;
		}
		NObject.unref(null);
		return type;
	}

	private static native int NLivenessActionTypeOf(HNObjectByReference typePtr);

}
