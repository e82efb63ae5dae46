/*
 * Maps the integers of the native plugin state to enum constants, and getValue maps them back. The
 * static block first builds the value lookup from the constants, then binds the native type
 * function and registers the enum with NTypeMap.
 */
package com.pelnenor.plugins;

import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Map;

/**
 * Whether a plugin's module is plugged into its plugin manager.
 */
public enum NPluginState implements NEnum {

	NONE(0),
	PLUGGED(1),
	UNPLUGGED(2);

	private static final Map<Integer, NPluginState> lookup;
	private final int value;

	static {
		// Built first in the static block so that get can resolve values: get(2) returns
		// UNPLUGGED.
		lookup = NTypes.getEnumMap(NPluginState.class);
		Native.register(NPluginState.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference phType) {
				return NPluginStateTypeOf(phType);
			}
		}, NPluginState.class);
	}

	private NPluginState(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	public static NPluginState get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private static native int NPluginStateTypeOf(HNObjectByReference phType);
}
