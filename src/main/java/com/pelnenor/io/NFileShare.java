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

/**
 * Provides values that specify whether a file, the {@code NFileStream} can be opened for reading
 * or writing at the same time the file is still used by current application. By default current
 * application may open the file for any sharing if it has permission for this file. It's used
 * in the constructor of {@code NFileStream} to specify a value.
 */
public enum NFileShare implements NEnum {

	/**
	 * Declines sharing of the current file. Any request to open the file (by this or another
	 * process) will fail until the file is closed.
	 */
	NONE(0),
	/**
	 * Allows subsequent opening of the file for reading. If this flag is not specified, any request
	 * to open the file for reading (by this or another process) will fail until the file is closed.
	 */
	READ(1),
	/**
	 * Allows subsequent opening of the file for writing. If this flag is not specified, any request
	 * to open the file for writing (by this or another process) will fail until the file is closed.
	 */
	WRITE(2),
	/**
	 * Allows subsequent opening of the file for reading or writing. If this flag is not specified,
	 * any request to open the file for reading or writing (by this or another process) will fail
	 * until the file is closed.
	 */
	READ_WRITE(3);

	static {
		// Binds the native methods and registers this enum with NTypeMap as the Java side of the
		// native file-share type.
		Native.register(NFileShare.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference pResult) {
				return NFileShareTypeOf(pResult);
			}
		}, NFileShare.class);
	}

	private static native int NFileShareTypeOf(HNObjectByReference pResult);

	public static NType nativeTypeOf() {
		HNObjectByReference pResult = new HNObjectByReference();
		NResult.check(NFileShareTypeOf(pResult));
		HNObject typeHandle = pResult.getValue();
		NType type;
		try {
			type = NObject.fromHandle(typeHandle, true, true, NType.class);
		} catch (Throwable e) {
			NObject.unref(typeHandle);
			throw e;
		}
		NObject.unref(null);
		return type;
	}

	/**
	 * Maps each native integer code to its constant. READ_WRITE's code 3 is READ (1) combined
	 * bitwise with WRITE (2).
	 */
	private static final Map<Integer, NFileShare> lookup = NTypes.getEnumMap(NFileShare.class);

	static {
		// This block fills lookup and relies on static initializers running in textual order,
		// after the field above has been assigned.
		for (NFileShare item : EnumSet.allOf(NFileShare.class)) {
			lookup.put(item.getValue(), item);
		}
	}

	/**
	 * Converts a native code back to a constant, for example 3 gives READ_WRITE and 0 gives NONE.
	 */
	public static NFileShare get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private int value;

	private NFileShare(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

}
