/*
 * Maps the native library's operating-system family codes to enum constants and binds the two
 * native functions the enum calls. The static block registers those natives with JNA, then records
 * the type-of callback with NTypeMap, and only then builds the code-to-constant map that get,
 * getCurrent and getSet read.
 */
package com.pelnenor.util;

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

public enum NOSFamily implements NEnum {

	/**
	 * Each value is a distinct single bit, so a mask such as 0x21 combines WINDOWS (0x01) and
	 * LINUX (0x20); getSet hands such masks to NTypes.getEnumSet along with the lookup map.
	 */
	WINDOWS(0x00000001),
	WINDOWS_CE(0x00000002),
	WINDOWS_PHONE(0x00000004),
	MAC_OS_X(0x00000008),
	IOS(0x00000010),
	LINUX(0x00000020),
	EMBEDDED_LINUX(0x00000040),
	ANDROID(0x00000080),
	UNIX(0x00000100);

	private static final Map<Integer, NOSFamily> lookup;

	private int value;

	static {
		Native.register(NOSFamily.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			
			public int typeOf(HNObjectByReference hoValue) {
				return NOSFamilyTypeOf(hoValue);
			}
		}, 
		NOSFamily.class);
		lookup = NTypes.getEnumMap(NOSFamily.class);
	}

	private NOSFamily(int value) {
		this.value = value;
	}

	public static NOSFamily get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Asks the native library for the running system's family code and resolves it through the
	 * same lookup map that get uses.
	 */
	public static NOSFamily getCurrent() {
		return get(NOSFamilyGetCurrent());
	}

	public static EnumSet<NOSFamily> getSet(int value) {
		return NTypes.getEnumSet(value, lookup, NOSFamily.class);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference valueRef = new HNObjectByReference();
		NResult.check(NOSFamilyTypeOf(valueRef));
		HNObject value = valueRef.getValue();
		try {
			NType type = NObject.fromHandle(value, true, true, NType.class);
			value = null;
			return type;
		} finally {
			NObject.unref(value);
		}
	}

	
	public int getValue() {
		return value;
	}

	private static native int NOSFamilyGetCurrent();

	private static native int NOSFamilyTypeOf(HNObjectByReference valuePtr);
}
