/*
 * Wraps a native face template and exposes its records as an indexed collection whose operations
 * each forward to one native call on the template's handle. The static block binds the native
 * methods to the biometrics library. It also registers this class with NTypeMap, together with
 * NTemplate and NLRecord, giving it a native type lookup and a factory that wraps an existing
 * handle without claiming it. The public constructor instead creates a new native template and
 * claims its handle. Every native status code goes through NResult.check.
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
 * Java wrapper over a native face template, whose face records are reached through getRecords.
 */
public final class NLTemplate extends NObject implements Cloneable {

	static {
		// Binds the native declarations below to the library; the static block runs on first use
		// of the class, so this happens before any constructor or native call.
		Native.register(NLTemplate.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NLTemplateTypeOf(hType);
			}
		}, NLTemplate.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// Passes false for claimHandle, unlike the public constructor, which passes true
				// for the handle it creates itself.
				return new NLTemplate(handle, false);
			}
		}, NTemplate.class, NLRecord.class);
	}

	private static native int NLTemplateTypeOf(HNObjectByReference typePointer);
	private static native int NLTemplateCreateEx(int options, HNObjectByReference objectReference);
	private static native int NLTemplateSetRecordCapacity(HNObject template, int capacity);
	private static native int NLTemplateGetRecordCapacity(HNObject template, IntByReference capacityReference);
	private static native int NLTemplateGetRecordCount(HNObject template, IntByReference recordCountReference);
	private static native int NLTemplateGetRecordEx(HNObject template, int index, HNObjectByReference recordReference);
	private static native int NLTemplateSetRecord(HNObject template, int index, HNObject record);
	private static native int NLTemplateInsertRecord(HNObject template, int index, HNObject record);
	private static native int NLTemplateAddRecordEx(HNObject template, HNObject record, IntByReference indexReference);
	private static native int NLTemplateRemoveRecordAt(HNObject template, int index);
	private static native int NLTemplateClearRecords(HNObject template);

	/**
	 * Created once per template and always returned by getRecords.
	 */
	private final RecordCollection records = new RecordCollection(this);

	/**
	 * Fills an out reference through the native create call, and the status goes through
	 * NResult.check before the handle in ref is returned.
	 */
	private static HNObject create(int flags) {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NLTemplateCreateEx(flags, ref));
		return ref.getValue();
	}

	/**
	 * Creates an empty template.
	 */
	public NLTemplate() {
		// Uses options value 0 and claims the new handle.
		this(create(0), true);
	}

	private NLTemplate(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Wraps the native type handle in an NType. Clearing handle after fromHandle succeeds means
	 * the finally block passes null to unref. The original handle reaches unref only when
	 * fromHandle throws.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NLTemplateTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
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
		return records;
	}

	/**
	 * Collection of {@link NLRecord} objects that can be individually accessed by index.
	 */
	public static final class RecordCollection extends NObjectCollection<NLRecord> {

		/**
		 * The collection's items are NLRecord, and every native call below receives the handle of
		 * the template given here.
		 */
		RecordCollection(NLTemplate template) {
			super(NLRecord.class, template);
		}

		/**
		 * Object-to-collection transforms, change callbacks, bulk reads, range removal and removal
		 * by item all throw UnsupportedOperationException; only the index-based operations,
		 * capacity and size reach native code.
		 */
		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		/**
		 * An add at a given index maps to a native insert at that index, not to an overwrite;
		 * setNative is the one that replaces.
		 */
		@Override
		protected int addNative(HNObject handle, int index, HNObject item) {
			return NLTemplateInsertRecord(handle, index, item);
		}

		/**
		 * An add without an index maps to the native add, which writes the resulting index into
		 * indexReference.
		 */
		@Override
		protected int addWithOutIndexNative(HNObject handle, HNObject item, IntByReference indexReference) {
			return NLTemplateAddRecordEx(handle, item, indexReference);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NLTemplateClearRecords(handle);
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NLRecord> items, int itemsCount) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference itemsReference, IntByReference itemsCountReference) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Capacity reads and writes go to the template's record capacity; the record count is
		 * separate and is read through sizeNative.
		 */
		@Override
		protected int getCapacityNative(HNObject handle, IntByReference capacityReference) {
			return NLTemplateGetRecordCapacity(handle, capacityReference);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference itemReference) {
			return NLTemplateGetRecordEx(handle, index, itemReference);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return NLTemplateRemoveRecordAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeWithOutIndexNative(HNObject handle, HNObject item, IntByReference indexReference) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			return NLTemplateSetRecordCapacity(handle, value);
		}

		@Override
		protected int setNative(HNObject handle, int index, HNObject item) {
			return NLTemplateSetRecord(handle, index, item);
		}

		/**
		 * The collection's size is the native record count.
		 */
		@Override
		protected int sizeNative(HNObject handle, IntByReference sizeReference) {
			return NLTemplateGetRecordCount(handle, sizeReference);
		}
	}
}
