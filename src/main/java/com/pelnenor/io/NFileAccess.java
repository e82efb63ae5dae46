/*
 * Java enum for native file-access modes, each constant carrying its native int. READ_WRITE is 3,
 * the bitwise OR of READ (1) and WRITE (2). The static blocks run in order: first they register
 * the native methods and the enum type mapping, then they fill lookup so that get can map an int
 * back to a constant.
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

public enum NFileAccess implements NEnum {

	READ(1),
	WRITE(2),
	READ_WRITE(3);

	static {
		Native.register(NFileAccess.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference phType) {
				return NFileAccessTypeOf(phType);
			}
		}, NFileAccess.class);
	}

	/**
	 * Populated by the next static block, which runs after the constants exist; get depends on
	 * that.
	 */
	private static final Map<Integer, NFileAccess> lookup = NTypes.getEnumMap(NFileAccess.class);
	static {
		for(NFileAccess type : EnumSet.allOf(NFileAccess.class)) {
			lookup.put(type.getValue(), type);
		}
	}

	private int value;

	private NFileAccess(int value) {
		this.value = value;
	}

	private static native int NFileAccessTypeOf(HNObjectByReference phType);

	/**
	 * Resolves a native int through lookup, for example 2 gives WRITE.
	 */
	public static NFileAccess get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NFileAccessTypeOf(phType));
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
