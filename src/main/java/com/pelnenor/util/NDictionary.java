/*
 * Wraps a dictionary held in the native library behind a Java Map of Object keys to Object values,
 * turning each call into a native function that returns a status code checked by NResult.check.
 * Keys and values cross the boundary as NValue objects made with NValue.fromObject and disposed in
 * finally blocks once the native call returns. Results come back as handles that are wrapped,
 * converted with NValue.toObject or NArray.toArray, and released. The entry, key and value views
 * are built once per dictionary and read through the same native handle, sharing modCount with it
 * through getModCount. A static initializer binds the native functions and registers the
 * dictionary type and the change callback with NTypeMap.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.ObjectArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NArray;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NObjectPart;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.NValue;
import com.pelnenor.util.event.NCollectionChangeEvent;
import com.pelnenor.util.event.NCollectionChangeListener;
import com.pelnenor.util.jna.NKeyValuePairData;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The constructor is private, so instances come from the FromHandle factory registered in the
 * static block, which always passes claimHandle as false.
 */
public final class NDictionary extends NObjectPart implements Map<Object, Object> {

	// Forwards native collection change notifications to the registered Java listener.
	private static final NDictionaryCollectionChangedCallback collectionChangedCallback = new NDictionaryCollectionChangedCallback() {

		@Override
		public int invoke(
				HNObject hTarget,
				int action,
				int newIndex,
				Pointer pNewItems,
				int newItemLength,
				int oldIndex,
				Pointer pOldItems,
				int oldItemLength,
				Pointer hParam) {
			try {
				// hParam points back to the CallbackParam that NTypes.createCallback built when
				// the listener was registered; it carries the target and the listener.
				NTypes.CallbackParam param = (NTypes.CallbackParam) NTypes.getObjectFromPointer(hParam);
				// Wraps the newItemLength added key-value pair structures at pNewItems; a second
				// wrapper does the same for the removed pairs at pOldItems.
				@SuppressWarnings({"unchecked", "rawtypes"})
				NStructureArray<Entry<Object, Object>, NKeyValuePairData> newItems = new NStructureArray<Entry<Object, Object>, NKeyValuePairData>(
						(Class<Entry<Object, Object>>) (Class) Entry.class,
						NKeyValuePairData.class,
						pNewItems,
						newItemLength,
						false,
						false,
						NTypeMap.getStructureDisposeMethod(NKeyValuePairData.class));
				try {
					@SuppressWarnings({"unchecked", "rawtypes"})
					NStructureArray<Entry<Object, Object>, NKeyValuePairData> oldItems = new NStructureArray<Entry<Object, Object>, NKeyValuePairData>(
							(Class<Entry<Object, Object>>) (Class) Entry.class,
							NKeyValuePairData.class,
							pOldItems,
							oldItemLength,
							false,
							false,
							NTypeMap.getStructureDisposeMethod(NKeyValuePairData.class));
					try {
						// The listener is called inside both try blocks, so it runs before either
						// structure array is disposed; oldItems is then disposed before newItems,
						// the reverse of creation order.
						ArrayReadOnlyList<Entry<Object, Object>> addedItems = new ArrayReadOnlyList<Entry<Object, Object>>(newItems.getObjectArray());
						ArrayReadOnlyList<Entry<Object, Object>> removedItems = new ArrayReadOnlyList<Entry<Object, Object>>(oldItems.getObjectArray());
						NCollectionChangeEvent e = new NCollectionChangeEvent(
								(NObject) param.getTarget(hTarget, NObject.class),
								NCollectionChangedAction.get(action),
								newIndex,
								addedItems,
								oldIndex,
								removedItems);
						((NCollectionChangeListener) param.getListener()).collectionChanged(e);
					} finally {
						oldItems.dispose();
					}
				} finally {
					newItems.dispose();
				}
			} catch (Throwable e) {
				// Any throwable, including one thrown by the listener, is stored with setLastError
				// and its code is returned to the native caller instead of being thrown out of the
				// callback.
				return NResult.setLastError(e);
			}
			// Zero is returned only when the listener finished without throwing.
			return 0;
		}
	};

	static {
		// NCollection is registered before this class binds its own native methods.
		NCollection.ensureRegistered();
		// JNA direct mapping: binds the native static methods declared at the end of this class to
		// functions of the core native library.
		Native.register(NDictionary.class, NCore.NATIVE_LIBRARY);
		// Maps the native dictionary type to this class, so a handle of that type is wrapped as a
		// new NDictionary constructed with claimHandle false.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return NDictionaryTypeOf(phType);
			}
		}, NDictionary.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NDictionary(handle, false);
			}
		});
		// Maps the native callback type to NCollectionChangeListener and the shared callback
		// instance, so listeners reach native code through collectionChangedCallback.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return NDictionaryCollectionChangedCallbackTypeOf(phType);
			}
		}, NCollectionChangeListener.class, collectionChangedCallback);
	}

	/**
	 * The views are created once and returned by entrySet, keySet and values, so repeated calls
	 * give the same object, always reading through this dictionary's handle.
	 */
	private final EntrySet entries = new EntrySet(this);
	private final KeySet keys = new KeySet(this);
	private final ValueCollection values = new ValueCollection(this);

	// Incremented on every modification so that views can detect concurrent changes.
	private int modCount;

	private NDictionary(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Called after a native mutation succeeds; NResult.check throws first on failure, so a failed
	 * call leaves modCount unchanged.
	 */
	private void touch() {
		modCount++;
	}

	/**
	 * Adds a single value through the item-pair entry point; the converted NValue is disposed
	 * whatever the outcome.
	 */
	public void add(Object value) {
		NValue nValue = NValue.fromObject(value);
		try {
			NResult.check(NDictionaryAddItemPair(getHandle(), toHandle(nValue)));
			touch();
		} finally {
			if (nValue != null) nValue.dispose();
		}
	}

	/**
	 * The nested try blocks dispose the key even if converting the value throws, and dispose the
	 * value before the key.
	 */
	public void add(Object key, Object value) {
		NValue nKey = NValue.fromObject(key);
		try {
			NValue nValue = NValue.fromObject(value);
			try {
				NResult.check(NDictionaryAddN(getHandle(), nKey.getHandle(), NObject.toHandle(nValue)));
				touch();
			} finally {
				if (nValue != null) nValue.dispose();
			}
		} finally {
			if (nKey != null) nKey.dispose();
		}
	}

	/**
	 * Copies the entry into a native key-value structure; it returns true whenever no exception is
	 * thrown, which addAll relies on.
	 */
	public boolean add(Entry<Object, Object> e) {
		if (e == null) {
			throw new NullPointerException("e");
		}
		NKeyValuePairData pair = new NKeyValuePairData();
		try {
			pair.setObject(e);
			NResult.check(NDictionaryAddPairN(getHandle(), pair));
			touch();
		} finally {
			// The structure is disposed in finally, so native memory set up by setObject is
			// released even when the add fails.
			pair.dispose();
		}
		return true;
	}

	/**
	 * Since add(Entry) returns true or throws, this returns false only for an empty collection; on
	 * a failing entry it stops, and entries added before it stay.
	 */
	public boolean addAll(Collection<? extends Entry<Object, Object>> c) {
		boolean result = false;
		for (Entry<Object, Object> item : c) {
			result |= add(item);
		}
		return result;
	}

	/**
	 * Wraps the shared callback, this dictionary and the listener into a callback handle; the
	 * local handle is freed as soon as registration returns.
	 */
	public final void addCollectionChangeListener(NCollectionChangeListener listener) {
		HNCallback hCallback = NTypes.createCallback(collectionChangedCallback, this, listener);
		try {
			NResult.check(NDictionaryAddCollectionChanged(getHandle(), hCallback));
		} finally {
			NTypes.free(hCallback);
		}
	}

	@Override
	public void clear() {
		NResult.check(NDictionaryClear(getHandle()));
		touch();
	}

	@Override
	public boolean containsKey(Object key) {
		BooleanByReference bResult = new BooleanByReference();
		NValue nKey = NValue.fromObject(key);
		try {
			NResult.check(NDictionaryContainsN(getHandle(), toHandle(nKey), bResult));
			return bResult.getValue();
		} finally {
			if (nKey != null) nKey.dispose();
		}
	}

	@Override
	public boolean containsValue(Object value) {
		// Linear scan over the values view using equals on the given value; a null argument
		// matches only a null value, through the == test. Each element is read from native code.
		for (Object v : values()) {
			if (value == v || (value != null && value.equals(v))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Set<Entry<Object, Object>> entrySet() {
		return entries;
	}

	@Override
	public Object get(Object key) {
		HNObjectByReference phValue = new HNObjectByReference();
		BooleanByReference pbSuccess = new BooleanByReference();
		NValue nKey = NValue.fromObject(key);
		try {
			// Uses the try-get entry point, so a missing key is reported through pbSuccess rather
			// than as an error; a miss falls through to return null.
			NResult.check(NDictionaryTryGetN(getHandle(), toHandle(nKey), phValue, pbSuccess));
			boolean success = pbSuccess.getValue();
			if (success) {
				HNObject hValue = phValue.getValue();
				// cancel stays true only if fromHandle throws; then no wrapper owns hValue, so the
				// outer finally unrefs it here.
				boolean cancel = true;
				try {
					NValue nValue = fromHandle(hValue, NValue.class);
					try {
						// From here the wrapper is in charge of the handle and is disposed in the
						// inner finally, so the outer finally must skip the unref.
						cancel = false;
						return NValue.toObject(nValue);
					} finally {
						if (nValue != null) nValue.dispose();
					}
				} finally {
					if (cancel) {
						unref(hValue);
					}
				}
			}
		} finally {
			if (nKey != null) nKey.dispose();
		}
		// A missing key and a stored value that converts to null both give null.
		return null;
	}

	/**
	 * Reads the entry at an index into a native pair structure and builds a Java Entry from it
	 * before the structure is disposed.
	 */
	public Entry<Object, Object> get(int index) {
		NKeyValuePairData pair = new NKeyValuePairData();
		try {
			NResult.check(NDictionaryGetAtN(getHandle(), index, pair));
			return pair.getObject();
		} finally {
			pair.dispose();
		}
	}

	public Object getItemAt(int index) {
		HNObjectByReference phItem = new HNObjectByReference();
		NResult.check(NDictionaryGetItemAt(getHandle(), index, phItem));
		HNObject hItem = phItem.getValue();
		boolean cancel = true;
		try {
			NValue nItem = fromHandle(hItem, NValue.class);
			// hItem is cleared once the wrapper exists, so the outer finally can unref the raw
			// handle only when fromHandle threw.
			hItem = null;
			try {
				cancel = false;
				return NValue.toObject(nItem);
			} finally {
				if (nItem != null) nItem.dispose();
			}
		} finally {
			if (cancel) {
				unref(hItem);
			}
		}
	}

	@Override
	public boolean isEmpty() {
		// Costs one native count call.
		return size() == 0;
	}

	public boolean isReadOnly() {
		BooleanByReference bReadOnly = new BooleanByReference();
		NResult.check(NDictionaryIsReadOnly(getHandle(), bReadOnly));
		return bReadOnly.getValue();
	}

	@Override
	public Set<Object> keySet() {
		return keys;
	}

	@Override
	public Object put(Object key, Object value) {
		// Follows Map.put: the previous value is read by a separate lookup before set overwrites
		// it, so it takes two native calls and returns null both for a new key and for a value
		// that converts to null.
		Object oldValue = get(key);
		set(key, value);
		return oldValue;
	}

	@Override
	public void putAll(Map<? extends Object, ? extends Object> m) {
		// Uses set for each entry, so existing keys are overwritten; entries applied before a
		// failing one stay.
		for (Entry<? extends Object, ? extends Object> entry : m.entrySet()) {
			set(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public Object remove(Object key) {
		// The current value is read first because the native remove reports only whether something
		// was removed.
		Object result = get(key);
		NValue nKey = NValue.fromObject(key);
		try {
			BooleanByReference bResult = new BooleanByReference();
			NResult.check(NDictionaryRemoveN(getHandle(), nKey.getHandle(), bResult));
			// touch runs only when an entry was actually removed, so removing a missing key leaves
			// modCount unchanged.
			if (bResult.getValue()) {
				touch();
			}
		} finally {
			if (nKey != null) nKey.dispose();
		}
		return result;
	}

	public Entry<Object, Object> remove(int index) {
		// The entry is read before removal so it can be returned; if the index is rejected,
		// NResult.check throws before anything is removed.
		Entry<Object, Object> result = get(index);
		NResult.check(NDictionaryRemoveAt(getHandle(), index));
		touch();
		return result;
	}

	public final void removeCollectionChangeListener(NCollectionChangeListener listener) {
		HNCallback hCallback = NTypes.createCallback(collectionChangedCallback, this, listener);
		try {
			NResult.check(NDictionaryRemoveCollectionChanged(getHandle(), hCallback));
		} finally {
			NTypes.free(hCallback);
		}
	}

	/**
	 * Stores value under key, replacing any existing value, with the same nested disposal as
	 * add(key, value).
	 */
	public void set(Object key, Object value) {
		NValue nKey = NValue.fromObject(key);
		try {
			NValue nValue = NValue.fromObject(value);
			try {
				NResult.check(NDictionarySetN(getHandle(), nKey.getHandle(), NObject.toHandle(nValue)));
				touch();
			} finally {
				if (nValue != null) nValue.dispose();
			}
		} finally {
			if (nKey != null) nKey.dispose();
		}
	}

	@Override
	public int size() {
		IntByReference pnCount = new IntByReference();
		NResult.check(NDictionaryGetCount(getHandle(), pnCount));
		return pnCount.getValue();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public Entry<Object, Object>[] toArray() {
		PointerByReference pStructs = new PointerByReference();
		IntByReference pnCount = new IntByReference();
		// The native call allocates an array of pair structures and reports its address and
		// length.
		NResult.check(NDictionaryToArrayN(getHandle(), pStructs, pnCount));
		Pointer rStructs = pStructs.getValue();
		int rnCount = pnCount.getValue();
		try {
			NStructureArray<Entry<Object, Object>, NKeyValuePairData> array = new NStructureArray<Entry<Object, Object>, NKeyValuePairData>(
					(Class<Entry<Object, Object>>) (Class) Entry.class,
					NKeyValuePairData.class,
					rStructs,
					rnCount);
			// After NStructureArray has the pointer, the locals are cleared, so the outer finally
			// gets a real pointer to dispose only if the wrapper constructor threw first.
			rStructs = null;
			rnCount = 0;
			try {
				// The Java entries are built before the structure array is disposed in the inner
				// finally.
				return array.getObjectArray();
			} finally {
				array.dispose();
			}
		} finally {
			NTypes.disposeArray(
					NKeyValuePairData.class,
					rStructs,
					rnCount,
					NTypeMap.getStructureDisposeMethod(NKeyValuePairData.class));
		}
	}

	/**
	 * Returns the items as a Java array built by NArray.toArray, typed as Object; it uses the same
	 * handle ownership pattern as getItemAt.
	 */
	public Object toItemArray() {
		HNObjectByReference phItems = new HNObjectByReference();
		NResult.check(NDictionaryToItemArray(getHandle(), phItems));
		HNObject hItems = phItems.getValue();
		boolean cancel = true;
		try {
			NArray items = fromHandle(hItems, NArray.class);
			hItems = null;
			try {
				cancel = false;
				return NArray.toArray(items);
			} finally {
				if (items != null) items.dispose();
			}
		} finally {
			if (cancel) {
				unref(hItems);
			}
		}
	}

	@Override
	public Collection<Object> values() {
		return values;
	}

	/**
	 * After fromHandle returns, hType is set to null, so the finally passes null to unref; the
	 * handle is released there only if wrapping threw.
	 */
	public static NType nDictionaryCollectionChangedCallbackNativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NDictionaryCollectionChangedCallbackTypeOf(phType));
		HNObject hType = phType.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			hType = null;
			return type;
		} finally {
			NObject.unref(hType);
		}
	}

	/**
	 * Same handle pattern as the callback type, for the dictionary type itself.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NDictionaryTypeOf(phType));
		HNObject hType = phType.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			hType = null;
			return type;
		} finally {
			NObject.unref(hType);
		}
	}

	/**
	 * JNA callback signature: the action code, the index, pointer and count of added pairs, the
	 * same three for removed pairs, and the parameter pointer from createCallback.
	 */
	interface NDictionaryCollectionChangedCallback extends NCallback {

		int invoke(
				HNObject hTarget,
				int action,
				int newIndex,
				Pointer pNewItems,
				int newItemLength,
				int oldIndex,
				Pointer pOldItems,
				int oldItemLength,
				Pointer hParam);
	}

	/**
	 * Entry view over native key-value pair structures. It maps the base collection's hooks to
	 * dictionary functions for append, clear, removal by index, indexed read, count, bulk copy and
	 * change events; positional insert, set, capacity, range removal and in-place bulk read throw
	 * UnsupportedOperationException.
	 */
	public static final class EntrySet extends NStructureCollection<Entry<Object, Object>, NKeyValuePairData> implements Set<Entry<Object, Object>> {

		@SuppressWarnings({"unchecked", "rawtypes"})
		public EntrySet(NDictionary dictionary) {
			super((Class<Entry<Object, Object>>) (Class) Entry.class, NKeyValuePairData.class, dictionary);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback pValue) {
			return NDictionaryAddCollectionChanged(handle, pValue);
		}

		@Override
		protected int addNative(HNObject handle, int index, NKeyValuePairData value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, NKeyValuePairData value) {
			return NDictionaryAddPairN(handle, value);
		}

		@Override
		protected int addWithOutIndexNative(
				HNObject handle,
				NKeyValuePairData value,
				IntByReference pnIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NDictionaryClear(handle);
		}

		@Override
		protected int getAllNative(
				HNObject handle,
				NStructureArray<Entry<Object, Object>, NKeyValuePairData> pValues,
				int index) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Reports that the allocating bulk read through getAllOutNative is available;
		 * getAllNative, the other bulk form, throws here.
		 */
		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllOutNative(
				HNObject handle,
				PointerByReference pStructs,
				IntByReference pnItemLength) {
			return NDictionaryToArrayN(handle, pStructs, pnItemLength);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference pnCapacity) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getModCount() {
			// Reads the owner's counter, so changes made through the dictionary and through this
			// view's touch are seen by both.
			return ((NDictionary) owner).modCount;
		}

		@Override
		protected int getNative(HNObject handle, int index, NKeyValuePairData value) {
			return NDictionaryGetAtN(handle, index, value);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			// A new transform is returned on each call; it maps a dictionary object to its entry
			// set.
			return new ObjectToCollection();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback pValue) {
			return NDictionaryRemoveCollectionChanged(handle, pValue);
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return NDictionaryRemoveAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int capacity) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setNative(HNObject handle, int index, NKeyValuePairData value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference pnCount) {
			return NDictionaryGetCount(handle, pnCount);
		}

		@Override
		protected boolean supportsCollectionChanged() {
			return true;
		}

		@Override
		protected void touch() {
			((NDictionary) owner).touch();
		}

		private static final class ObjectToCollection implements NTypes.TargetTransform {
			public ObjectToCollection() {
			}

			@Override
			public Object transform(NObject target) {
				return ((NDictionary) target).entrySet();
			}
		}
	}

	/**
	 * Read-only key view: element reads come from the key getters and the bulk key copy, while the
	 * change listener hooks and the object transform throw UnsupportedOperationException.
	 */
	public static final class KeySet extends ObjectReadOnlyCollection implements Set<Object> {

		public KeySet(NDictionary dictionary) {
			super(dictionary);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback pValue) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean contains(Object key) {
			// Delegates to containsKey, so membership is one native lookup instead of a scan over
			// the keys.
			return ((NDictionary) owner).containsKey(key);
		}

		@Override
		protected int getAllNative(HNObject handle, ObjectArray values, int index) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(
				HNObject handle,
				PointerByReference phItems,
				IntByReference pnItemLength) {
			return NDictionaryGetKeysN(handle, phItems, pnItemLength);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getModCount() {
			return ((NDictionary) owner).modCount;
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference pValue) {
			return NDictionaryGetKeyN(handle, index, pValue);
		}

		/**
		 * Returns the keys as a Java array, using the same handle pattern as the dictionary's
		 * toItemArray but through the static NObject helpers.
		 */
		public Object toItemArray() {
			HNObjectByReference phItems = new HNObjectByReference();
			NResult.check(NDictionaryToKeyArray(owner.getHandle(), phItems));
			HNObject hItems = phItems.getValue();
			boolean cancel = true;
			try {
				NArray items = NObject.fromHandle(hItems, NArray.class);
				hItems = null;
				try {
					cancel = false;
					return NArray.toArray(items);
				} finally {
					if (items != null) items.dispose();
				}
			} finally {
				if (cancel) {
					NObject.unref(hItems);
				}
			}
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback pValue) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference pnCount) {
			// Each key belongs to one entry, so the dictionary's entry count serves as the key
			// count.
			return NDictionaryGetCount(handle, pnCount);
		}
	}

	/**
	 * Read-only value view over the same native dictionary; the change listener hooks and the
	 * object transform throw UnsupportedOperationException.
	 */
	public static final class ValueCollection extends ObjectReadOnlyCollection {

		public ValueCollection(NDictionary dictionary) {
			super(dictionary);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback pValue) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject handle, ObjectArray values, int index) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(
				HNObject handle,
				PointerByReference phItems,
				IntByReference pnItemLength) {
			return NDictionaryGetValuesN(handle, phItems, pnItemLength);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getModCount() {
			return ((NDictionary) owner).modCount;
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference pValue) {
			return NDictionaryGetValueN(handle, index, pValue);
		}

		/**
		 * Returns the values as a Java array through the same handle pattern as
		 * KeySet.toItemArray.
		 */
		public Object toItemArray() {
			HNObjectByReference phItems = new HNObjectByReference();
			NResult.check(NDictionaryToValueArray(owner.getHandle(), phItems));
			HNObject hItems = phItems.getValue();
			boolean cancel = true;
			try {
				NArray items = NObject.fromHandle(hItems, NArray.class);
				hItems = null;
				try {
					cancel = false;
					return NArray.toArray(items);
				} finally {
					if (items != null) items.dispose();
				}
			} finally {
				if (cancel) {
					NObject.unref(hItems);
				}
			}
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback pValue) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference pnCount) {
			// There is one value per entry, so the entry count serves here too.
			return NDictionaryGetCount(handle, pnCount);
		}
	}

	/**
	 * Native bindings resolved by Native.register in the static block; each returns a status code,
	 * which the public methods pass to NResult.check and the view hooks return to their base
	 * class.
	 */
	private native static int NDictionaryAddCollectionChanged(HNObject handle, HNCallback pValue);

	private native static int NDictionaryAddItemPair(HNObject handle, HNObject hType);

	private native static int NDictionaryAddN(HNObject handle, HNObject hKey, HNObject hValue);

	private native static int NDictionaryAddPairN(HNObject handle, NKeyValuePairData value);

	private native static int NDictionaryClear(HNObject handle);

	private static native int NDictionaryCollectionChangedCallbackTypeOf(HNObjectByReference phType);

	private native static int NDictionaryContainsN(HNObject handle, HNObject hKey, BooleanByReference pbResult);

	private native static int NDictionaryGetAtN(HNObject handle, int index, NKeyValuePairData pValue);

	private native static int NDictionaryGetCount(HNObject handle, IntByReference pnCount);

	private native static int NDictionaryGetItemAt(HNObject handle, int index, HNObjectByReference phItem);

	private native static int NDictionaryGetKeyN(HNObject handle, int index, HNObjectByReference phKey);

	private native static int NDictionaryGetKeysN(HNObject handle, PointerByReference ppKeys, IntByReference pnItemLength);

	private native static int NDictionaryGetN(HNObject handle, HNObject hKey, HNObjectByReference phValue);

	private native static int NDictionaryGetValueN(HNObject handle, int index, HNObjectByReference pValue);

	private native static int NDictionaryGetValuesN(HNObject handle, PointerByReference ppValues, IntByReference pnLength);

	private static native int NDictionaryIsReadOnly(HNObject handle, BooleanByReference pbReadOnly);

	private native static int NDictionaryRemoveAt(HNObject handle, int index);

	private native static int NDictionaryRemoveCollectionChanged(HNObject handle, HNCallback pValue);

	private native static int NDictionaryRemoveN(HNObject handle, HNObject hKey, BooleanByReference pbResult);

	private native static int NDictionarySetN(HNObject handle, HNObject hKey, HNObject hValue);

	private native static int NDictionaryToArrayN(HNObject handle, PointerByReference pStructs, IntByReference pnCount);

	private native static int NDictionaryToItemArray(HNObject handle, HNObjectByReference phItems);

	private native static int NDictionaryToKeyArray(HNObject handle, HNObjectByReference phKeys);

	private native static int NDictionaryToValueArray(HNObject handle, HNObjectByReference phItems);

	private native static int NDictionaryTryGetN(HNObject handle, HNObject hKey, HNObjectByReference phValue, BooleanByReference pbSuccess);

	private static native int NDictionaryTypeOf(HNObjectByReference phType);
}
