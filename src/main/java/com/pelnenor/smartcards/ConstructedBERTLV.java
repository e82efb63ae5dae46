/*
 * Wraps a native constructed BER-TLV object and exposes its nested data objects as a Java
 * collection. The static block binds the private native functions and registers the type with a
 * factory, and that factory is the only place in this class that creates instances. Each instance
 * builds one DataObjectCollection over itself. The collection's hooks forward index-based insert,
 * append, set, remove, clear, count and capacity calls to the natives, while tag lookups use the
 * owner's handle directly. The hooks for change callbacks, bulk reads, range removal and removal
 * by item throw UnsupportedOperationException instead of reaching native code.
 */
package com.pelnenor.smartcards;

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
import com.pelnenor.media.NMedia;
import com.pelnenor.util.NObjectCollection;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public final class ConstructedBERTLV extends BERTLV {

	/**
	 * Items are typed as BERTLV, the base of both PrimitiveBERTLV and this class, so a child may
	 * be either kind.
	 */
	public static final class DataObjectCollection extends NObjectCollection<BERTLV> {

		DataObjectCollection(ConstructedBERTLV owner) {
			super(BERTLV.class, owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject collection, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject collection, int index, HNObject item) {
			// Add at an index maps to the native insert function; setNative is the call that
			// replaces the item at a position.
			return ConstructedBerTlvInsertDataObject(collection, index, item);
		}

		@Override
		protected int addWithOutIndexNative(HNObject collection, HNObject item, IntByReference indexReference) {
			// Appends through the native side, which reports the position it chose through
			// indexReference.
			return ConstructedBerTlvAddDataObjectEx2(collection, item, indexReference);
		}

		@Override
		protected int clearNative(HNObject collection) {
			return ConstructedBerTlvClearDataObjects(collection);
		}

		/**
		 * Relies on indexOf returning -1 for an absent tag; any other value, including 0 for the
		 * first child, counts as present.
		 */
		public boolean contains(int tag) {
			return indexOf(tag) != -1;
		}

		@Override
		protected int getAllNative(HNObject collection, NObjectArray<BERTLV> itemsPtr, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject collection, PointerByReference itemsPtr, IntByReference countPtr) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Looks the child up by tag on the owner's handle, bypassing the index-based hooks, and
		 * wraps the returned handle as the matching Java type.
		 */
		public BERTLV getByTag(int tag) {
			HNObjectByReference dataObjectReference = new HNObjectByReference();
			NResult.check(ConstructedBerTlvFindDataObjectEx(owner.getHandle(), tag, dataObjectReference));
			HNObject dataObjectHandle = dataObjectReference.getValue();
			try {
				// If wrapping throws, dataObjectHandle is still set, so the finally block releases
				// that reference. After success it is nulled, and unref receives null.
				BERTLV dataObject = NObject.<BERTLV>fromHandle(dataObjectHandle, true, true, BERTLV.class);
				// the returned object now owns the handle
				dataObjectHandle = null;
				return dataObject;
			} finally {
				NObject.unref(dataObjectHandle);
			}
		}

		@Override
		protected int getCapacityNative(HNObject collection, IntByReference capacityPtr) {
			return ConstructedBerTlvGetDataObjectCapacity(collection, capacityPtr);
		}

		@Override
		protected int getNative(HNObject collection, int index, HNObjectByReference itemPtr) {
			return ConstructedBerTlvGetDataObjectEx(collection, index, itemPtr);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		/**
		 * The position comes straight from the native search, and contains treats -1 as not found.
		 * Callers should check for -1 before using the result as an index.
		 */
		public int indexOf(int tag) {
			IntByReference indexRef = new IntByReference();
			NResult.check(ConstructedBerTlvFindDataObjectIndex(owner.getHandle(), tag, indexRef));
			return indexRef.getValue();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject collection, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject collection, int index) {
			return ConstructedBerTlvRemoveDataObjectAt(collection, index);
		}

		@Override
		protected int removeRangeNative(HNObject collection, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeWithOutIndexNative(HNObject collection, HNObject item, IntByReference index) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject collection, int capacity) {
			return ConstructedBerTlvSetDataObjectCapacity(collection, capacity);
		}

		@Override
		protected int setNative(HNObject collection, int index, HNObject item) {
			return ConstructedBerTlvSetDataObject(collection, index, item);
		}

		@Override
		protected int sizeNative(HNObject collection, IntByReference sizeRef) {
			return ConstructedBerTlvGetDataObjectCount(collection, sizeRef);
		}

	}

	static {
		// JNA binds each private static native method of this class to the library function of the
		// same name. The static initializer runs this before any of them can be called.
		Native.register(ConstructedBERTLV.class, NMedia.NATIVE_LIBRARY);
		// Associates the native type with this class and supplies the factory used to wrap
		// existing handles of that type; the factory passes false for disposable.
		NTypeMap.add(
				new NCore.NativeTypeOf() {
					@Override
					public int typeOf(HNObjectByReference typeRef) {
						return ConstructedBerTlvTypeOf(typeRef);
					}
				},
				ConstructedBERTLV.class,
				new NObject.FromHandle() {
					@Override
					public NObject fromHandle(HNObject handle) {
						return new ConstructedBERTLV(handle, false);
					}
				});
	}

	private static native int ConstructedBerTlvAddDataObjectEx2(HNObject constructedBerTlv, HNObject dataObject, IntByReference addedItemIndex);

	private static native int ConstructedBerTlvClearDataObjects(HNObject constructedBerTlv);

	private static native int ConstructedBerTlvFindDataObjectEx(HNObject constructedBerTlv, int tag, HNObjectByReference dataObject);

	private static native int ConstructedBerTlvFindDataObjectIndex(HNObject constructedBerTlv, int tag, IntByReference index);

	private static native int ConstructedBerTlvGetDataObjectCapacity(HNObject constructedBerTlv, IntByReference capacity);

	private static native int ConstructedBerTlvGetDataObjectCount(HNObject constructedBerTlv, IntByReference count);

	private static native int ConstructedBerTlvGetDataObjectEx(HNObject constructedBerTlv, int index, HNObjectByReference dataObject);

	private static native int ConstructedBerTlvInsertDataObject(HNObject constructedBerTlv, int index, HNObject dataObject);

	private static native int ConstructedBerTlvRemoveDataObjectAt(HNObject constructedBerTlv, int index);

	private static native int ConstructedBerTlvSetDataObject(HNObject constructedBerTlv, int index, HNObject value);

	private static native int ConstructedBerTlvSetDataObjectCapacity(HNObject constructedBerTlv, int value);

	private static native int ConstructedBerTlvTypeOf(HNObjectByReference typeRef);

	/**
	 * Queries the native type descriptor and returns an NType wrapper that takes over the returned
	 * reference, or releases it in finally if wrapping fails.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference typeRef = new HNObjectByReference();
		NResult.check(ConstructedBerTlvTypeOf(typeRef));
		HNObject handle = typeRef.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// the returned object now owns the handle
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Assigned once in the constructor, so getDataObjects hands out the same collection for this
	 * object's whole life.
	 */
	private DataObjectCollection dataObjects;

	/**
	 * Private; within this class it is only reached from the factory registered in the static
	 * block.
	 */
	private ConstructedBERTLV(HNObject handle, boolean disposable) {
		super(handle, disposable);
		dataObjects = new DataObjectCollection(this);
	}

	public DataObjectCollection getDataObjects() {
		return dataObjects;
	}
}
