/*
 * Wraps a native data file object and exposes its file name and a read-only collection of its
 * NDataRecord entries. The static block binds the private native functions to the core native
 * library. It also registers the class with NTypeMap, with a factory that wraps existing handles
 * without claiming them. Each Java call goes to a native function, passes the result code to
 * NResult.check, and converts the returned handle or string.
 */
package com.pelnenor.plugins;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Plugin data file.
 */
public final class NDataFile extends NObject {

	static {
		// JNA binds the static native declarations below by name, so this must run before any of
		// them is called.
		Native.register(NDataFile.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NDataFileTypeOf(hType);
			}
		}, NDataFile.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// The constructor is private, so instances come from this factory, which passes
				// claimHandle as false.
				return new NDataFile(handle, false);
			}
		}, NDataRecord.class);
	}

	private static native int NDataFileGetFileName(HNObject handle, HNStringByReference value);

	private static native int NDataFileGetRecordCount(HNObject handle, IntByReference value);

	private static native int NDataFileGetRecord(HNObject handle, int index, HNObjectByReference value);

	private static native int NDataFileGetRecords(HNObject handle, PointerByReference value, IntByReference count);

	private static native int NDataFileTypeOf(HNObjectByReference pType);

	/**
	 * Internal type info.
	 * 
	 * @return The internal type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NDataFileTypeOf(hType));
		HNObject value = hType.getValue();
		try {
			NType type = fromHandle(value, true, true, NType.class);
			// Nulling value hands the handle to the returned NType, so the finally block releases
			// it only when fromHandle threw.
			value = null;
			return type;
		} finally {
			unref(value);
		}
	}

	private NDataFile(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Gets associated file name.
	 * 
	 * @return Associated file name.
	 */
	public String getFileName() {
		HNStringByReference value = new HNStringByReference();
		NResult.check(NDataFileGetFileName(getHandle(), value));
		try {
			// The native string is freed in the finally block even if the conversion throws.
			return NTypes.toString(value.getValue());
		} finally {
			NTypes.free(value.getValue());
		}
	}

	/**
	 * Created once per file object and returned by every getRecords call.
	 */
	private RecordCollection records = new RecordCollection(this);

	/**
	 * Gets records.
	 * 
	 * @return Records.
	 */
	public RecordCollection getRecords() {
		return records;
	}

	/**
	 * Plugin data records collection.
	 */
	public static final class RecordCollection extends NObjectReadOnlyCollection<NDataRecord> {

		protected RecordCollection(NDataFile owner) {
			super(NDataRecord.class, owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			// Change notification is not offered for records; this and the other overrides that
			// throw leave only reading by index, count and the out-array form.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NDataRecord> value, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference values, IntByReference count) {
			// Bulk retrieval in which the native side supplies both the array and its count;
			// supportsGetAllOut returning true reports this form as available.
			return NDataFileGetRecords(handle, values, count);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference value) {
			return NDataFileGetRecord(handle, index, value);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			return new ObjectToCollection();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference size) {
			return NDataFileGetRecordCount(handle, size);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		private static final class ObjectToCollection implements NTypes.TargetTransform {
			@Override
			public Object transform(NObject source) {
				// Maps an NDataFile to its record collection.
				return ((NDataFile) source).getRecords();
			}
		}
	}
}
