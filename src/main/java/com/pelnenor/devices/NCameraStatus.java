/*
 * Maps the integer status codes returned by camera operations such as captureStill and focus to
 * named constants, and registers the enum with the native type map.
 */
package com.pelnenor.devices;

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

public enum NCameraStatus implements NEnum {

	NONE(0),

	OK(1),

	AUTO_FOCUS_FAILURE(2),

	LENS_CLOSED(3),

	MIRROR_UP(4),

	SENSOR_CLEANING(5),

	SILENT_OPERATION(6),

	STROBO_CHARGE(7),

	NO_LENS(8);

	private static native int NCameraStatusTypeOf(HNObjectByReference phType);

	/**
	 * Lookup table that get uses to resolve a native code; static initializers run in textual
	 * order, so it exists before the static block below runs.
	 */
	private static final Map<Integer, NCameraStatus> lookup = NTypes.getEnumMap(NCameraStatus.class);

	public static NCameraStatus get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		final HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NCameraStatusTypeOf(phType));
		final HNObject handle = phType.getValue();
		NType type;
		try {
			type = NObject.fromHandle(handle, true, true, NType.class);
		} catch (Throwable th) {
			NObject.unref(handle);
			throw th;
		}
		NObject.unref(null);
		return type;
	}

	static {
		// Binds NCameraStatusTypeOf to the devices library and registers the enum so the type map
		// can resolve it by its native type.
		Native.register(NCameraStatus.class, NDevices.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference phType) {
				return NCameraStatusTypeOf(phType);
			}
		}, NCameraStatus.class);
	}

	private int value;

	private NCameraStatus(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
