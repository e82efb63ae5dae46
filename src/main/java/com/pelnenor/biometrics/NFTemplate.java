/*
 * Wraps a native fingerprint template that holds an ordered list of NFRecord objects. The
 * no-argument constructor creates an empty native template and takes its handle, and the static
 * block registers a factory for wrapping existing handles. getRecords returns the single
 * RecordCollection made with the template; its overrides forward index-based add, insert, set,
 * get, remove, clear, capacity and size to the template's native record functions, and the other
 * collection operations throw UnsupportedOperationException.
 */
package com.pelnenor.biometrics;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NObjectCollection;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Java wrapper over a native fingerprint template, whose finger records are reached through getRecords.
 */
public final class NFTemplate extends NObject implements Cloneable {

	static {
		Native.register(NFTemplate.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NFTemplateTypeOf(hType);
			}
		}, NFTemplate.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NFTemplate(handle, false);
			}
		}, NTemplate.class, NFRecord.class);
	}

	private static native int NFTemplateTypeOf(HNObjectByReference typePointer);
	private static native int NFTemplateCreateEx(int options, HNObjectByReference objectReference);
	private static native int NFTemplateSetRecordCapacity(HNObject template, int capacity);
	private static native int NFTemplateGetRecordCapacity(HNObject template, IntByReference capacityReference);
	private static native int NFTemplateGetRecordCount(HNObject template, IntByReference recordCountReference);
	private static native int NFTemplateGetRecordEx(HNObject template, int index, HNObjectByReference recordReference);
	private static native int NFTemplateSetRecord(HNObject template, int index, HNObject record);
	private static native int NFTemplateInsertRecord(HNObject template, int index, HNObject record);
	private static native int NFTemplateAddRecordEx(HNObject template, HNObject record, IntByReference indexReference);
	private static native int NFTemplateRemoveRecordAt(HNObject template, int index);
	private static native int NFTemplateClearRecords(HNObject template);

	/**
	 * Created once per template and always returned by getRecords.
	 */
	private final RecordCollection records = new RecordCollection(this);

	private static HNObject create(int flags) {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NFTemplateCreateEx(flags, ref));
		return ref.getValue();
	}

	/**
	 * Creates an empty template.
	 */
	public NFTemplate() {
		// Passes options 0 to the native create, then takes the handle with claimHandle true,
		// unlike the factory path, which passes false.
		this(create(0), true);
	}

	private NFTemplate(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NFTemplateTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			// Once fromHandle succeeds the NType owns the handle, so clearing it keeps finally
			// from releasing it; if fromHandle throws, finally releases it.
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Gets the records of this template.
	 */
	public RecordCollection getRecords() {
		// Every call returns the same collection object, made together with this template.
		return records;
	}

	/**
	 * Collection of {@link NFRecord} objects that can be individually accessed by index.
	 */
	public static final class RecordCollection extends NObjectCollection<NFRecord> {

		RecordCollection(NFTemplate template) {
			// Binds the collection to its template and to the element type NFRecord.
			super(NFRecord.class, template);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			// Collection-to-object transforms are not offered, so any path that needs one throws.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			// Change notifications cannot be subscribed; this method and
			// removeCollectionChangedNative both throw.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, HNObject item) {
			// The index-taking add forwards to the native insert at that index.
			return NFTemplateInsertRecord(handle, index, item);
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, HNObject item, IntByReference indexReference) {
			// The index-less add goes to the native add, which reports the new position through
			// indexReference.
			return NFTemplateAddRecordEx(handle, item, indexReference);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NFTemplateClearRecords(handle);
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NFRecord> items, int itemsCount) {
			// Bulk reads are not offered, neither into a given array nor into a natively allocated
			// one; both throw.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference itemsReference, IntByReference itemsCountReference) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference capacityReference) {
			// Capacity reads and writes map to the template's record capacity, which is separate
			// from the record count that sizeNative reports.
			return NFTemplateGetRecordCapacity(handle, capacityReference);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference itemReference) {
			// Fetches the record at index as a handle, for the collection to wrap as an NFRecord.
			return NFTemplateGetRecordEx(handle, index, itemReference);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return NFTemplateRemoveRecordAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			// Range removal has no native counterpart here and throws.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeWithOutIndexNative(HNObject handle, HNObject item, IntByReference indexReference) {
			// Removal by item throws, so callers must remove by index through removeNative.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			return NFTemplateSetRecordCapacity(handle, value);
		}

		@Override
		protected int setNative(HNObject handle, int index, HNObject item) {
			// Set goes to the native set for that index, which is a different call from the insert
			// used by addNative.
			return NFTemplateSetRecord(handle, index, item);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference sizeReference) {
			return NFTemplateGetRecordCount(handle, sizeReference);
		}
	}
}
