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

import java.util.Map;

/**
 * Sequential values, not flags, so there is no getSet. PASSIVE_AND_ACTIVE has its own value 3, and
 * get(3) returns that single constant.
 */
public enum NLivenessMode implements NEnum {
	/**
	 * No liveness check will be performed.
	 */
	NONE(0),
	/**
	 * Passive liveness check.
	 */
	PASSIVE(1),
	/**
	 * Active liveness check.
	 */
	ACTIVE(2),
	/**
	 * Both passive and active liveness checks will be performed.
	 */
	PASSIVE_AND_ACTIVE(3),
	/**
	 * Simple liveness mode.
	 */
	SIMPLE(4),
	/**
	 * Custom liveness mode.
	 */
	CUSTOM(5);

	private int value;

	private NLivenessMode(int value) {
		this.value = value;
	}

	static {
		// Must run before NLivenessModeTypeOf is called. It also registers this enum with the
		// native type map.
		Native.register(NLivenessMode.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference objectRef) {
				return NLivenessModeTypeOf(objectRef);
			}
		}, NLivenessMode.class);
	}

	/**
	 * @see com.pelnenor.lang.NEnum#getValue()
	 */
	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Keyed by getValue. Each mode maps to exactly one constant.
	 */
	private static final Map<Integer, NLivenessMode> lookup = NTypes.getEnumMap(NLivenessMode.class);

	/**
	 * Finds enum equivalent to provided value.
	 * @param value Native value
	 * @return equivalent enum to native value
	 */
	public static NLivenessMode get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Gets native type of this enum.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference handleRef = new HNObjectByReference();
		NResult.check(NLivenessModeTypeOf(handleRef));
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

	private static native int NLivenessModeTypeOf(HNObjectByReference typePtr);

}
