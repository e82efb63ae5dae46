/*
 * Wraps a native subfield object so its name, its value and its ordered list of string items can
 * be read and changed from Java. Every accessor passes the wrapper's handle to a JNA-bound native
 * function and hands the returned status to NResult.check, which turns a failure into an
 * exception. Strings going in are wrapped in NStringWrapper and disposed afterwards; strings
 * coming out are converted and then freed with NTypes.free. ItemCollection shares the subfield's
 * handle through its owner and maps StringCollection's hooks onto the item functions, and
 * ANSubFieldNamesResult carries the two names read back for one item.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.StringArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.StringCollection;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public final class ANSubField extends NObject {

	/**
	 * Asks the native library for this type's descriptor and returns it wrapped as an NType.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hValue = new HNObjectByReference();
		NResult.check(ANSubFieldTypeOf(hValue));
		HNObject hType = hValue.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// the returned type now owns the handle
			hType = null;
			return type;
		} finally {
			// If fromHandle throws, hType still holds the raw handle and this unrefs it; on
			// success hType was cleared first, so the handle now held by the type is not passed to
			// unref.
			NObject.unref(hType);
		}
	}

	static {
		// Binds every native method declared in this class to the biometrics library; it sits in
		// the static initializer so the binding exists before any native call can run.
		Native.register(ANSubField.class, NBiometrics.NATIVE_LIBRARY);
		// Registers how to get this type's native descriptor and how to build an ANSubField from a
		// bare handle, so generic code can wrap subfield handles into this class.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeRef) {
				return ANSubFieldTypeOf(typeRef);
			}
		}, ANSubField.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// claimHandle is false; NObject.fromHandle, which calls this, then claims the
				// handle for the wrapper.
				return new ANSubField(handle, false);
			}

		}, ANField.class);
	}

	/**
	 * One collection per wrapper, created with this subfield as owner so its native calls use this
	 * subfield's handle.
	 */
	private ItemCollection items = new ItemCollection(this);

	private ANSubField(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public ItemCollection getItems() {
		return items;
	}

	/**
	 * The native call writes a newly allocated string into hName; the finally block frees it after
	 * conversion, even if conversion throws.
	 */
	public String getName() {
		HNStringByReference hName = new HNStringByReference();
		NResult.check(ANSubFieldGetNameN(getHandle(), hName));
		try {
			return NTypes.toString(hName.getValue());
		} finally {
			NTypes.free(hName.getValue());
		}
	}

	/**
	 * The Java string is copied into a native string wrapper, which is disposed whether the native
	 * call succeeds or NResult.check throws.
	 */
	public void setName(String name) {
		NStringWrapper nName = new NStringWrapper(name);
		try {
			NResult.check(ANSubFieldSetNameN(getHandle(), nName.getHandle()));
		} finally {
			nName.dispose();
		}
	}

	/**
	 * Narrows the inherited owner to ANField, so a ClassCastException follows if the owner is of
	 * any other type.
	 */
	@Override
	public final ANField getOwner() {
		return (ANField) super.getOwner();
	}

	/**
	 * Reads the value the same way getName reads the name: a native out-string that is converted,
	 * then freed.
	 */
	public String getValue() {
		HNStringByReference hValue = new HNStringByReference();
		NResult.check(ANSubFieldGetValueN(getHandle(), hValue));
		try {
			return NTypes.toString(hValue.getValue());
		} finally {
			NTypes.free(hValue.getValue());
		}
	}

	public void setValue(String value) {
		NStringWrapper nValue = new NStringWrapper(value);
		try {
			NResult.check(ANSubFieldSetValueN(getHandle(), nValue.getHandle()));
		} finally {
			nValue.dispose();
		}
	}

	private static native int ANSubFieldTypeOf(HNObjectByReference type);

	private static native int ANSubFieldAddItemN(HNObject handle, HNString item, IntByReference index);

	private static native int ANSubFieldInsertItemN(HNObject handle, int index, HNString item);

	private static native int ANSubFieldRemoveItemAt(HNObject handle, int index);

	private static native int ANSubFieldRemoveItemRange(HNObject handle, int index, int count);

	private static native int ANSubFieldSetItemN(HNObject handle, int index, HNString item);

	private static native int ANSubFieldGetItemN(HNObject handle, int index, HNStringByReference item);

	private static native int ANSubFieldGetItemCount(HNObject handle, IntByReference count);

	private static native int ANSubFieldSetItemCapacity(HNObject handle, int capacity);

	private static native int ANSubFieldGetItemCapacity(HNObject handle, IntByReference capacity);

	private static native int ANSubFieldGetNameN(HNObject handle, HNStringByReference name);

	private static native int ANSubFieldSetNameN(HNObject handle, HNString name);

	private static native int ANSubFieldGetValueN(HNObject handle, HNStringByReference value);

	private static native int ANSubFieldSetValueN(HNObject handle, HNString value);

	private static native int ANSubFieldGetItemNameN(HNObject handle, int index, HNStringByReference typeName, HNStringByReference name);

	private static native int ANSubFieldSetItemNameN(HNObject handle, int index, HNString typeName, HNString name);

	private static native int ANSubFieldAddItemExN(HNObject handle, HNString value, HNString generalText, HNString typeName, IntByReference index);

	private static native int ANSubFieldInsertItemExN(HNObject handle, int index, HNString value, HNString generalText, HNString typeName);

	/**
	 * Presents the subfield's items as a list of strings by routing StringCollection's hooks to
	 * the item functions, always acting on the handle the base class supplies.
	 */
	public static final class ItemCollection extends StringCollection {

		ItemCollection(ANSubField owner) {
			super(owner);
		}

		@Override
		protected int addNative(HNObject handle, HNString item) {
			// Plain appends are not served here; appending goes through addWithOutIndexNative,
			// which also reports the index the new item got.
			throw new UnsupportedOperationException();
		}

		/**
		 * Inserts at the given position; for example, with three items, index 1 puts the new item
		 * second and moves the old second and third items to positions 2 and 3.
		 */
		@Override
		protected int addNative(HNObject handle, int index, HNString item) {
			return ANSubFieldInsertItemN(handle, index, item);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			return ANSubFieldRemoveItemRange(handle, index, count);
		}

		@Override
		protected int setNative(HNObject handle, int index, HNString item) {
			return ANSubFieldSetItemN(handle, index, item);
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return ANSubFieldRemoveItemAt(handle, index);
		}

		@Override
		protected int clearNative(HNObject handle) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getNative(HNObject handle, int index, HNStringByReference item) {
			return ANSubFieldGetItemN(handle, index, item);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference count) {
			return ANSubFieldGetItemCount(handle, count);
		}

		@Override
		protected int setCapacityNative(HNObject handle, int capacity) {
			return ANSubFieldSetItemCapacity(handle, capacity);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference capacity) {
			return ANSubFieldGetItemCapacity(handle, capacity);
		}

		/**
		 * Lets the base class remove a run of items with one native call instead of one call per
		 * item.
		 */
		@Override
		protected boolean supportsRemoveRange() {
			return true;
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, HNString item, IntByReference index) {
			return ANSubFieldAddItemN(handle, item, index);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}

		@Override
		protected int getAllNative(HNObject handle, StringArray items, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference itemsRef, IntByReference countRef) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeWithOutIndexNative(HNObject handle, HNString item, IntByReference index) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Appends an item built from a value, a general text and a type name, and returns the
		 * index the native side gave it.
		 */
		public int add(String value, String generalText, String typeName) {
			IntByReference index = new IntByReference();
			NStringWrapper nTypeName = new NStringWrapper(typeName);
			NStringWrapper nValue = new NStringWrapper(value);
			NStringWrapper nGeneralText = new NStringWrapper(generalText);
			try {
				NResult.check(ANSubFieldAddItemExN(owner.getHandle(), nValue.getHandle(), nGeneralText.getHandle(),
						nTypeName.getHandle(), index));
			} finally {
				nTypeName.dispose();
				nValue.dispose();
				nGeneralText.dispose();
			}
			// Reached only when NResult.check passed, so the index holds the value the native call
			// wrote.
			return index.getValue();
		}

		public void insert(int index, String value, String generalText, String typeName) {
			NStringWrapper nTypeName = new NStringWrapper(typeName);
			NStringWrapper nValue = new NStringWrapper(value);
			NStringWrapper nGeneralText = new NStringWrapper(generalText);
			try {
				NResult.check(ANSubFieldInsertItemExN(owner.getHandle(), index, nValue.getHandle(), nGeneralText.getHandle(),
						nTypeName.getHandle()));
			} finally {
				nTypeName.dispose();
				nValue.dispose();
				nGeneralText.dispose();
			}
		}

		/**
		 * Sets both names of the item at index; the two wrappers are disposed even if the call
		 * fails.
		 */
		public void setName(int index, String typeName, String name) {
			NStringWrapper nTypeName = new NStringWrapper(typeName);
			NStringWrapper nName = new NStringWrapper(name);
			try {
				NResult.check(ANSubFieldSetItemNameN(owner.getHandle(), index, nTypeName.getHandle(), nName.getHandle()));
			} finally {
				nTypeName.dispose();
				nName.dispose();
			}
		}

		/**
		 * Reads both names of one item in a single native call; both out-strings are freed after
		 * the result is built.
		 */
		public ANSubFieldNamesResult getNames(int index) {
			HNStringByReference hTypeName = new HNStringByReference();
			HNStringByReference hName = new HNStringByReference();
			NResult.check(ANSubFieldGetItemNameN(owner.getHandle(), index, hTypeName, hName));
			try {
				return new ANSubFieldNamesResult(NTypes.toString(hTypeName.getValue()), NTypes.toString(hName.getValue()));
			} finally {
				NTypes.free(hTypeName.getValue());
				NTypes.free(hName.getValue());
			}
		}

	}

	/**
	 * Immutable pair of a type name and an item name; its constructor is private, so only code
	 * inside ANSubField can create one.
	 */
	public static final class ANSubFieldNamesResult {

		private String typeName;
		private String itemName;

		private ANSubFieldNamesResult(String typeName, String itemName) {
			this.typeName = typeName;
			this.itemName = itemName;
		}

		public String getItemName() {
			return itemName;
		}

		public String getTypeName() {
			return typeName;
		}

	}

}
