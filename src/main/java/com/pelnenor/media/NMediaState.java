package com.pelnenor.media;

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
 * Describes states of a data presentation that can be maintained.
 */
public enum NMediaState implements NEnum {

	/**
	 * Data presentation is stopped and in the initial state.
	 */
	STOPPED(0),

	/**
	 * Data processing is in the middle of the stop and run.
	 */
	PAUSED(1),

	/**
	 * Data presentation is enabled and being processed.
	 */
	RUNNING(2);

	static {
		// This binds the native type query before lookup or nativeTypeOf is used.
		Native.register(NMediaState.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return NMediaStateTypeOf(pType);
			}
		}, NMediaState.class);
	}

	/**
	 * The lookup map is built from the enum constants, which are initialized before this static
	 * field, so get can rely on it.
	 */
	private static final Map<Integer, NMediaState> lookup = NTypes.getEnumMap(NMediaState.class);

	private int value;

	/**
	 * value is the numeric code shared with the native side; renumbering a constant breaks
	 * conversion in both directions.
	 */
	private NMediaState(int value) {
		this.value = value;
	}

	private static native int NMediaStateTypeOf(HNObjectByReference pType);

	/**
	 * This converts a native code to a constant. What happens with an unknown code is decided by
	 * NTypes.getEnum.
	 */
	public static NMediaState get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Returns an object which represents a managed type for {@link NMediaState} on native side.
	 * @return An object which represents a managed type for {@link NMediaState} on native side.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NMediaStateTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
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
