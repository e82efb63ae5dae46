/*
 * Maps the native module option bits to enum constants and back. getValue gives a constant's bit,
 * get finds the constant for one exact value, and getSet turns a combined value into a set of
 * constants, both through the lookup map that NTypes builds. The static initialiser builds the
 * map, binds the native type query and registers the enum with NTypeMap, in that order.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Native;

import java.util.EnumSet;
import java.util.Map;

/**
 * Module option flags.
 */
public enum NModuleOption implements NEnum {

	UNICODE(0x00000001),
	NOUNICODE(0x00000002);

	private static final Map<Integer, NModuleOption> lookup;
	private final int value;

	static {
		lookup = NTypes.getEnumMap(NModuleOption.class);
		// Bound before addEnum because registering calls typeOf at once through
		// NTypeReg.findTypeHandle, and typeOf calls this class's native.
		Native.register(NModuleOption.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return NModuleOptionTypeOf(phType);
			}
		}, NModuleOption.class);
	}

	private NModuleOption(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	public static NModuleOption get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static EnumSet<NModuleOption> getSet(int value) {
		return NTypes.getEnumSet(value, lookup, NModuleOption.class);
	}

	private static native int NModuleOptionTypeOf(HNObjectByReference phType);
}
