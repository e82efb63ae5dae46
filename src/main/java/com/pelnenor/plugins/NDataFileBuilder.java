package com.pelnenor.plugins;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Plugin data file builder.
 */
public final class NDataFileBuilder extends NObject {

	static {
		// Binds the native methods below and registers this type so its native handles are wrapped
		// as NDataFileBuilder.
		Native.register(NDataFileBuilder.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NDataFileBuilderTypeOf(hType);
			}
		}, NDataFileBuilder.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NDataFileBuilder(handle, false);
			}
		}, NDataRecord.class);
	}

	private static native int NDataFileBuilderCreate(HNObjectByReference value);

	private static native int NDataFileBuilderAppendRecord(HNObject handle, HNObject hRecord);

	private static native int NDataFileBuilderWriteToFileN(HNObject handle, HNString hFileName);

	private static native int NDataFileBuilderTypeOf(HNObjectByReference pType);

	private static HNObject create() {
		HNObjectByReference value = new HNObjectByReference();
		NResult.check(NDataFileBuilderCreate(value));
		return value.getValue();
	}

	/**
	 * Internal type info.
	 * 
	 * @return The internal type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NDataFileBuilderTypeOf(hType));
		HNObject value = hType.getValue();
		// The local is cleared after wrapping, so the finally block releases the handle only if
		// wrapping threw.
		try {
			NType type = fromHandle(value, true, true, NType.class);
			value = null;
			return type;
		} finally {
			unref(value);
		}
	}

	/**
	 * Creates an instance of <a>NDataFileBuilder</a> class.
	 */
	public NDataFileBuilder() {
		// Takes a freshly created native handle. This passes true for claimHandle, while the
		// factory path in the static block passes false.
		this(create(), true);
	}

	private NDataFileBuilder(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Adds record.
	 * 
	 * @param record
	 *            Record.
	 */
	public void appendRecord(NDataRecord record) {
		// A null record is rejected before any native call.
		if (record == null)
			throw new NullPointerException("record");
		NResult.check(NDataFileBuilderAppendRecord(getHandle(), record.getHandle()));
	}

	/**
	 * Saves data file to file.
	 * 
	 * @param fileName
	 *            File name.
	 */
	public void saveToFile(String fileName) {
		// The native copy of the name is disposed even when writing fails.
		NStringWrapper strFileName = new NStringWrapper(fileName);
		try {
			NResult.check(NDataFileBuilderWriteToFileN(getHandle(), strFileName.getHandle()));
		} finally {
			strFileName.dispose();
		}
	}
}
