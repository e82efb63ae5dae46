/*
 * Java enum for native file attributes, pairing each constant with its native int: NONE is 0 and
 * DIRECTORY is 1. Static initialization registers the native methods and the enum mapping, then
 * fills lookup from every constant so that get can turn a native value back into a constant.
 */
package com.pelnenor.io;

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

public enum NFileAttributes implements NEnum {

	NONE(0),
	DIRECTORY(1);

	static {
		Native.register(NFileAttributes.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference phType) {
				return NFileAttributesTypeOf(phType);
			}
		}, NFileAttributes.class);
	}

	/**
	 * Filled in the following static block from every constant's value, after the constants are
	 * constructed.
	 */
	private static final Map<Integer, NFileAttributes> lookup = NTypes.getEnumMap(NFileAttributes.class);
	static {
		for(NFileAttributes type : EnumSet.allOf(NFileAttributes.class)) {
			lookup.put(type.getValue(), type);
		}
	}

	private int value;

	private NFileAttributes(int value) {
		this.value = value;
	}

	private static native int NFileAttributesTypeOf(HNObjectByReference phType);

	/**
	 * Maps a native int through lookup, for example 1 gives DIRECTORY.
	 */
	public static NFileAttributes get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NFileAttributesTypeOf(phType));
		HNObject handle = phType.getValue();
		try {
			return NObject.fromHandle(handle, true, true, NType.class);
		} catch (Throwable th) {
			NObject.unref(handle);
			throw th;
		}
	}

	@Override
	public int getValue() {
		return value;
	}

}
