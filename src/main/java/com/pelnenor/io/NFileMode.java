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
 * Provides values to specify how the operating system should open a file.
 */
public enum NFileMode implements NEnum {

	/**
	 * Specifies that the operating system should create a new file. If the file already exists, an
	 * exception is thrown.
	 */
	CREATE_NEW(1),
	/**
	 * Specifies that the operating system should create a new file. If the file already exists, it
	 * will be replaced.
	 */
	CREATE(2),
	/**
	 * Specifies that the operating system should open a file. If the file does not exist, a
	 * {@link NFileNotFoundException} is thrown.
	 */
	OPEN(3),
	/**
	 * Specifies that the operating system should open a file if it exists; otherwise, a new file
	 * should be created.
	 */
	OPEN_OR_CREATE(4),
	/**
	 * Specifies that the operating system should open an existing file. Once opened, the file
	 * should be truncated so that its size is zero bytes.
	 */
	TRUNCATE(5),
	/**
	 * Opens the file if it exists and seeks to the end of the file, or creates a new file.
	 * Requires seek access.
	 */
	APPEND(6);

	static {
		// Binds the native methods and registers this enum with NTypeMap as the Java side of the
		// native file-mode type.
		Native.register(NFileMode.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference pResult) {
				return NFileModeTypeOf(pResult);
			}
		}, NFileMode.class);
	}

	private static native int NFileModeTypeOf(HNObjectByReference pResult);

	public static NType nativeTypeOf() {
		HNObjectByReference pResult = new HNObjectByReference();
		NResult.check(NFileModeTypeOf(pResult));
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
	 * Maps each native integer code to its constant. Codes run from 1 (CREATE_NEW) to 6 (APPEND),
	 * and 0 has no constant.
	 */
	private static final Map<Integer, NFileMode> lookup = NTypes.getEnumMap(NFileMode.class);

	static {
		// This block fills lookup and relies on static initializers running in textual order,
		// after the field above has been assigned.
		for (NFileMode item : EnumSet.allOf(NFileMode.class)) {
			lookup.put(item.getValue(), item);
		}
	}

	/**
	 * Converts a native code back to a constant, for example 4 gives OPEN_OR_CREATE. Other codes
	 * are handled by NTypes.getEnum.
	 */
	public static NFileMode get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private int value;

	private NFileMode(int value) {
		this.value = value;
	}

	/**
	 * This is the integer passed to native calls such as NFileStreamCreateN.
	 */
	public int getValue() {
		return value;
	}

}
