/*
 * Wraps one native plugin data record and reads its id, load time, version and data size through
 * native calls whose results are checked. Records are not created here: the constructor is
 * private, and instances come from the registered factory, which wraps handles without claiming
 * them.
 */
package com.pelnenor.plugins;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NVersion;
import com.sun.jna.Native;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.ShortByReference;

/**
 * Plugin data record.
 */
public final class NDataRecord extends NObject {

	static {
		// Binds the native functions and registers the record type with NTypeMap, linked to
		// NDataFile.
		Native.register(NDataRecord.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NDataRecordTypeOf(hType);
			}
		}, NDataRecord.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NDataRecord(handle, false);
			}
		}, NDataFile.class);
	}

	private static native int NDataRecordGetId(HNObject handle, HNStringByReference value);

	private static native int NDataRecordGetLoadTime(HNObject handle, LongByReference value);

	private static native int NDataRecordGetVersion(HNObject handle, ShortByReference version);

	private static native int NDataRecordGetDataSize(HNObject handle, NativeSizeByReference value);

	private static native int NDataRecordTypeOf(HNObjectByReference pType);

	/**
	 * Internal type info.
	 * 
	 * @return The internal type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NDataRecordTypeOf(hType));
		HNObject value = hType.getValue();
		try {
			NType type = fromHandle(value, true, true, NType.class);
			// Ownership passes to the returned NType, so the finally block releases the handle
			// only if fromHandle threw.
			value = null;
			return type;
		} finally {
			unref(value);
		}
	}

	private NDataRecord(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Gets data size.
	 * 
	 * @return Data size.
	 */
	public final int getDataSize() {
		NativeSizeByReference value = new NativeSizeByReference();
		NResult.check(NDataRecordGetDataSize(getHandle(), value));
		// The native size is read as a long and narrowed to int only if it fits: a size of
		// 3,000,000,000 throws ArithmeticException instead of wrapping to -1294967296.
		long longValue = value.getValue().longValue();
		if ((longValue < 0) || (longValue > Integer.MAX_VALUE))
			throw new ArithmeticException();
		return (int) longValue;
	}

	/**
	 * Gets record id.
	 * 
	 * @return Record id.
	 */
	public String getId() {
		HNStringByReference value = new HNStringByReference();
		NResult.check(NDataRecordGetId(getHandle(), value));
		try {
			// The native id string is freed in the finally block even when the conversion throws.
			return NTypes.toString(value.getValue());
		} finally {
			NTypes.free(value.getValue());
		}
	}

	/**
	 * Gets load time.
	 * 
	 * @return Load time.
	 */
	public long getLoadTime() {
		LongByReference value = new LongByReference();
		NResult.check(NDataRecordGetLoadTime(getHandle(), value));
		// The raw native long is passed through NTypes.toDuration before it is returned.
		return NTypes.toDuration(value.getValue());
	}

	/**
	 * Gets record version.
	 * 
	 * @return Version.
	 */
	public NVersion getVersion() {
		ShortByReference value = new ShortByReference();
		NResult.check(NDataRecordGetVersion(getHandle(), value));
		// The native short version value is wrapped in an NVersion.
		return new NVersion(value.getValue());
	}
}
