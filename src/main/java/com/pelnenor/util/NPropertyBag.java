package com.pelnenor.util;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.ObjectArray;
import com.pelnenor.jna.StringArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.NValue;
import com.pelnenor.util.event.NCollectionChangeListener;
import com.pelnenor.util.jna.NNameValuePairData;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/***
 * NPropertyBag is a collection of name value pairs where name is a string and value can be any object value.
 *
 * @see NStringWrapper
 * @see NValue
 */
public final class NPropertyBag extends NObject implements Cloneable, Map<String, Object> {

	static {
		// Binds the static native methods below to the core library. It must run before any native
		// call in this class, including the type registration that follows.
		Native.register(NPropertyBag.class, NCore.NATIVE_LIBRARY);

		NTypeMap.add(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference pType) {
				return NPropertyBagTypeOf(pType);
			}

		}, NPropertyBag.class, new FromHandle() {

			public NObject fromHandle(HNObject handle) {
				// The false argument lets the wrapper take over the reference that the handle
				// already carries, so no extra reference is added.
				return new NPropertyBag(handle, false);
			}
		}, NExpandableObject.class);
	}

	/**
	 * Read-only view of the bag's names, backed by the native bag rather than a copy. Change
	 * listeners cannot be attached here. Register them on the bag itself.
	 */
	public static final class KeySet extends StringReadOnlyCollection implements Set<String> {

		public KeySet(NPropertyBag owner) {
			super(owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject object, HNCallback handler) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Delegates so that null and non-String keys return false without any native call.
		 */
		public boolean contains(Object o) {
			return ((NPropertyBag)owner).containsKey(o);
		}

		/**
		 * getAllNative is never reached while supportsGetAllOut returns true. Keep the two in
		 * step.
		 */
		@Override
		protected int getAllNative(HNObject object, StringArray items, int itemsCount) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject object, PointerByReference values, IntByReference itemsCount) {
			return NPropertyBagGetKeys(object, values, itemsCount);
		}

		@Override
		protected int getModCount() {
			return ((NPropertyBag)owner).modCount;
		}

		@Override
		protected int getNative(HNObject object, int index, HNStringByReference value) {
			return NPropertyBagGetKey(object, index, value);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject object, HNCallback handler) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject object, IntByReference plength) {
			return NPropertyBagGetCount(object, plength);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}
	}

	/**
	 * Live view of the pairs. add appends through AddPair, and removal works by index. Inserting
	 * at an index, setting, range removal and capacity are unsupported.
	 */
	public static final class EntrySet extends NStructureCollection<Entry<String, Object>, NNameValuePairData> implements Set<Entry<String, Object>> {

		private static final class ObjectToCollection implements NTypes.TargetTransform {

			public ObjectToCollection() {
			}

			public Object transform(NObject target) {
				return ((NPropertyBag)target).entrySet();
			}
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public EntrySet(NPropertyBag owner) {
			// Entry.class is a raw Class, so it must be cast through raw Class to get the generic
			// type.
			super((Class<Entry<String, Object>>) (Class) Entry.class, NNameValuePairData.class, owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject object, HNCallback handler) {
			return NPropertyBagAddCollectionChanged(object, handler);
		}

		@Override
		protected int addNative(HNObject object, int index, NNameValuePairData item) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject object, NNameValuePairData item) {
			return NPropertyBagAddPair(object, item);
		}

		@Override
		protected int addWithOutIndexNative(HNObject object, NNameValuePairData item, IntByReference pindex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int clearNative(HNObject object) {
			return NPropertyBagClear(object);
		}

		@Override
		protected int getAllNative(HNObject object, NStructureArray<Entry<String, Object>, NNameValuePairData> items, int itemsCount) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject object, PointerByReference values, IntByReference itemsCount) {
			return NPropertyBagToArray(object, values, itemsCount);
		}

		@Override
		protected int getCapacityNative(HNObject object, IntByReference pvalue) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getModCount() {
			return ((NPropertyBag)owner).modCount;
		}

		@Override
		protected int getNative(HNObject object, int index, NNameValuePairData value) {
			return NPropertyBagGetAt(object, index, value);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			return new ObjectToCollection();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject object, HNCallback handler) {
			return NPropertyBagRemoveCollectionChanged(object, handler);
		}

		@Override
		protected int removeNative(HNObject object, int index) {
			return NPropertyBagRemoveAt(object, index);
		}

		@Override
		protected int removeRangeNative(HNObject object, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject object, int value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setNative(HNObject object, int index, NNameValuePairData value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject object, IntByReference plength) {
			return NPropertyBagGetCount(object, plength);
		}

		@Override
		protected boolean supportsCollectionChanged() {
			return true;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected void touch() {
			((NPropertyBag)owner).touch();
		}

	}

	/**
	 * Read-only view of the values, fetched from the native bag on each access.
	 */
	public static final class ValueCollection extends ObjectReadOnlyCollection {

		public ValueCollection(NPropertyBag owner) {
			super(owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject object, HNCallback handler) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject object, ObjectArray items, int itemsCount) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject object, PointerByReference values, IntByReference itemsCount) {
			return NPropertyBagGetValues(object, values, itemsCount);
		}

		@Override
		protected int getModCount() {
			return ((NPropertyBag)owner).modCount;
		}

		@Override
		protected int getNative(HNObject object, int index, HNObjectByReference value) {
			return NPropertyBagGetValue(object, index, value);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject object, HNCallback handler) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject object, IntByReference plength) {
			return NPropertyBagGetCount(object, plength);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}
	}

	private NPropertyBag(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/***
	 * Initializes new name value pair collection.
	 */
	public NPropertyBag() {
		this(create(), true);
	}

	/***
	 * Initializes new name value pair collection.
	 *
	 * @param values values
	 */
	public NPropertyBag(Collection<? extends Entry<String, Object>> values) {
		this();
		// Each entry goes through add(Entry). A null collection or a null entry throws
		// NullPointerException.
		addAll(values);
	}

	private static native int NPropertyBagAddCollectionChanged(HNObject propertyBag, HNCallback notifyCollectionChanged);

	private static native int NPropertyBagAddN(HNObject propertyBag, HNString name, HNObject value);

	private static native int NPropertyBagAddPair(HNObject propertyBag, NNameValuePairData pair);

	private static native int NPropertyBagApplyTo(HNObject propertyBag, HNObject target);

	private static native int NPropertyBagClear(HNObject propertyBag);

	private static native int NPropertyBagContainsN(HNObject propertyBag, HNString name, BooleanByReference pResult);

	private static native int NPropertyBagCopyTo(HNObject propertyBag, HNObject otherPropertyBag);

	private static native int NPropertyBagCreate(HNObjectByReference propert);

	private static native int NPropertyBagGetAt(HNObject propertyBag, int index, NNameValuePairData pair);

	private static native int NPropertyBagGetCount(HNObject propertyBag, IntByReference pValue);

	private static native int NPropertyBagGetKey(HNObject propertyBag, int index, HNStringByReference name);

	private static native int NPropertyBagGetKeys(HNObject propertyBag, PointerByReference ppNames, IntByReference pCount);

	private static native int NPropertyBagGetN(HNObject propertyBag, HNString name, HNObjectByReference value);

	private static native int NPropertyBagGetValue(HNObject propertyBag, int index, HNObjectByReference value);

	private static native int NPropertyBagGetValues(HNObject propertyBag, PointerByReference ppValues, IntByReference pCount);

	private static native int NPropertyBagParseN(HNString str, HNString separator, HNObjectByReference propertyBag);

	private static native int NPropertyBagRemoveAt(HNObject propertyBag, int index);

	private static native int NPropertyBagRemoveCollectionChanged(HNObject propertyBag, HNCallback notifyCollectionChanged);

	private static native int NPropertyBagRemoveN(HNObject propertyBag, HNString name, BooleanByReference pResult);

	private static native int NPropertyBagSetN(HNObject propertyBag, HNString name, HNObject value);

	private static native int NPropertyBagToArray(HNObject propertyBag, PointerByReference ppPairs, IntByReference pCount);

	private static native int NPropertyBagTryGetN(HNObject propertyBag, HNString name, HNObjectByReference value, BooleanByReference pSucess);

	private static native int NPropertyBagTryParseN(HNString str, HNString separator, HNObjectByReference propertyBag, BooleanByReference pSuccess);

	private static native int NPropertyBagTypeOf(HNObjectByReference pType);

	private static HNObject create() {
		HNObjectByReference phValue = new HNObjectByReference();
		NResult.check(NPropertyBagCreate(phValue));
		return phValue.getValue();
	}

	/***
	 * Gets the native type of NPropertyBag.
	 * @return
	 * the native type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference type = new HNObjectByReference();
		NResult.check(NPropertyBagTypeOf(type));
		HNObject handle = type.getValue();

		NType value = null;
		try {
			// fromHandle takes over the reference. Clearing handle stops the finally block from
			// releasing it a second time. If fromHandle throws, the still-set handle is released.
			value = (NType)fromHandle(handle, true, true, NType.class);
			handle = null;
		} finally {
			unref(handle);
		}

		return value;
	}

	/***
	 * Initializes instance of a NPropertyBag structure by parsing a string representation.
	 *
	 * If parsing fails an exception will be thrown.
	 *
	 * @param str The string which contains list of name value pairs.
	 * @return
	 * instance of a NPropertyBag structure
	 */
	public static NPropertyBag parse(String str) {
		return parse(str, null);
	}

	/***
	 * Initializes instance of a NPropertyBag structure by parsing a string representation.
	 *
	 * If parsing fails an exception will be thrown.
	 *
	 * @param str The string which contains list of name value pairs.
	 * @param separator The separator of the name and the value to parse by
	 * @return
	 * instance of a NPropertyBag structure
	 */
	public static NPropertyBag parse(String str, String separator) {
		// The nested try blocks dispose both string wrappers in reverse order, even when the
		// native call throws.
		NStringWrapper nstr = new NStringWrapper(str);
		try {
			NStringWrapper nseparator = new NStringWrapper(separator);
			try {
				HNObjectByReference propertyBag = new HNObjectByReference();
				NResult.check(NPropertyBagParseN(nstr.getHandle(), nseparator.getHandle(), propertyBag));
				HNObject value = propertyBag.getValue();

				NPropertyBag instance = null;
				try {
					instance = fromHandle(value, NPropertyBag.class);
					value = null;
				} finally {
					unref(value);
				}

				return instance;

			} finally {
				nseparator.dispose();
			}
		} finally {
			nstr.dispose();
		}
	}

	/**
	 * modCount is shared by all three views through getModCount. Every path that changes this bag
	 * must call touch so the views can see the change.
	 */
	private void touch() {
		modCount++;
	}

	/***
	 * Initializes new instance of a NPropertyBag structure by parsing a string representation.
	 *
	 * @param str The string which contains list of name value pairs.
	 * @param separator The separator of the name and the value to parse by
	 * @return
	 * reference to instance of a NPropertyBag structure. If parsing fails, returns null.
	 */
	public static NPropertyBag tryParse(String str, String separator) {
		NStringWrapper nstr = new NStringWrapper(str);
		try {
			NStringWrapper nseparator = new NStringWrapper(separator);
			try {
				BooleanByReference success = new BooleanByReference();
				HNObjectByReference propertyBag = new HNObjectByReference();
				// A native error still throws here. Only a string that does not parse sets success
				// to false.
				NResult.check(NPropertyBagTryParseN(nstr.getHandle(), nseparator.getHandle(), propertyBag, success));
				HNObject value = propertyBag.getValue();

				try {
					// On a failed parse, value has not been cleared, so the finally block releases
					// any handle the native call returned.
					if (!success.getValue())
						return null;

					NPropertyBag instance = fromHandle(value, NPropertyBag.class);
					value = null;
					return instance;
				} finally {
					unref(value);
				}
			} finally {
				nseparator.dispose();
			}
		} finally {
			nstr.dispose();
		}
	}

	/***
	 * Inserts pair with the specified key and value into this collection.
	 *
	 * @param name The pair name to add.
	 * @param value The value.
	 */
	public void add(String name, Object value) {
		NStringWrapper nname = new NStringWrapper(name);
		try {
			// fromObject's result may be null, which is why dispose below is guarded.
			NValue nvalue = NValue.fromObject(value);
			try {
				NResult.check(NPropertyBagAddN(getHandle(), nname.getHandle(), NObject.toHandle(nvalue)));
				// touch runs only after the native call succeeds. A failed add leaves modCount
				// unchanged.
				touch();
			} finally {
				if (nvalue != null) {
					nvalue.dispose();
				}
			}
		} finally {
			nname.dispose();
		}
	}

	/**
	 * Always returns true, because each call passes the pair to the native add.
	 */
	public boolean add(Entry<String, Object> e) {
		if (e == null) throw new NullPointerException("e");

		NNameValuePairData data = new NNameValuePairData();
		try {
			data.setObject(e);
			NResult.check(NPropertyBagAddPair(getHandle(), data));
			touch();
		} finally {
			data.dispose();
		}

		return true;
	}

	/**
	 * Returns false only for an empty collection, since add(Entry) always returns true.
	 */
	public boolean addAll(Collection<? extends Entry<String, Object>> c) {
		boolean result = false;
		for (Entry<String, Object> objE : c) {
			boolean result0 = add(objE);
			result |= result0;
		}
		return result;
	}

	/***
	 * Adds a listener that is notified when the collection changes.
	 */
	public final void addCollectionChangeListener(NCollectionChangeListener collectionChangeListener) {
		// removeCollectionChangeListener builds its callback with exactly these arguments. Keep
		// the two in step.
		HNCallback callback = NTypes.createCallback(
				NSimpleReadOnlyCollection.collectionChangedCallback,
				this, null,
				new NStructureReadOnlyCollection.TheItemsToArray(
						Entry.class,
						NNameValuePairData.class,
						NTypeMap.getStructureDisposeMethod(NNameValuePairData.class)),
						collectionChangeListener);

		try {
			NResult.check(NPropertyBagAddCollectionChanged(getHandle(), callback));
		} finally {
			// The callback is freed whether or not the registration succeeded.
			NTypes.free(callback);
		}
	}

	/***
	 * Applies this collection to the given target object.
	 *
	 * @param target The target.
	 */
	public void applyTo(NObject target) {
		NResult.check(NPropertyBagApplyTo(getHandle(), toHandle(target)));
	}

	/***
	 * Removes all pairs from this collection;
	 *
	 */
	public void clear() {
		NResult.check(NPropertyBagClear(getHandle()));
		touch();
	}

	/***
	 * Returns a boolean value indicating whether this collection contains pair with the given key.
	 * @param key The name.
	 *
	 * @return
	 * True if the key was found, otherwise false.
	 *
	 */
	public boolean containsKey(Object key) {
		// Null and non-String keys return false, as the Map contract allows, without calling
		// native code.
		if (key == null || !(key instanceof String))
			return false;

		BooleanByReference contains = new BooleanByReference();
		NStringWrapper name = new NStringWrapper((String)key);
		try {
			NResult.check(NPropertyBagContainsN(getHandle(), name.getHandle(), contains));
			return contains.getValue();
		} finally {
			name.dispose();
		}
	}

	/***
	 * Returns a boolean value indicating whether this collection contains given value.
	 * @param value The object value.
	 *
	 * @return
	 * True if collection contains given value, otherwise false.
	 *
	 */
	public boolean containsValue(Object value) {
		// A linear scan that converts every stored value. Null matches a stored value that
		// converts to null.
		for (Object v : values()) {
			if (value == v || (value != null && value.equals(v))) {
				return true;
			}
		}

		return false;
	}

	/***
	 * Copies all values from this collection to given collection.
	 *
	 * @param otherPropertyBag The other object collection.
	 */
	public void copyTo(NPropertyBag otherPropertyBag) {
		// Fails early with the parameter name instead of passing a null handle to native code.
		if (otherPropertyBag == null) throw new NullPointerException("otherPropertyBag");
		NResult.check(NPropertyBagCopyTo(getHandle(), otherPropertyBag.getHandle()));
	}

	/**
	 * Returns a {@link java.util.Set Set} view of the mappings contained in this
	 * map.
	 */
	public EntrySet entrySet() {
		// The same view instance is returned on every call. It reads the bag live.
		return entries;
	}

	/***
	 * Gets the object value from specified name.
	 * @param key The name.
	 *
	 * @return
	 * The value associated with the name, or null if there is no such pair.
	 */
	public Object get(Object key) {
		if (key == null || !(key instanceof String))
			return null;

		HNObjectByReference value = new HNObjectByReference();
		BooleanByReference success = new BooleanByReference();
		NStringWrapper name = new NStringWrapper((String)key);
		try {
			// TryGet is used so that a missing name gives null instead of an exception.
			NResult.check(NPropertyBagTryGetN(getHandle(), name.getHandle(), value, success));
			if (success.getValue()) {

				HNObject hValue = value.getValue();
				try {
					NValue nvalue = fromHandle(hValue, NValue.class);
					// The NValue wrapper now owns the reference, so the finally block below does
					// not release it again.
					hValue = null;
					try {
						// The value is converted to a Java object before the NValue is disposed.
						Object result = NValue.toObject(nvalue);
						return result;
					} finally {
						if (nvalue != null) {
							nvalue.dispose();
						}
					}
				} finally {
					unref(hValue);
				}
			}

			return null;
		} finally {
			name.dispose();
		}
	}

	/***
	 * Returns pair of this collection which is located at the specified position.
	 *
	 * @param index The index position of the pair to return
	 *
	 */
	@SuppressWarnings("unchecked")
	public Entry<String, Object> get(int index) {
		NNameValuePairData data = new NNameValuePairData();
		try {
			NResult.check(NPropertyBagGetAt(getHandle(), index, data));
			// The entry is built before data is disposed. An index out of range throws from
			// NResult.check.
			return (Entry<String, Object>) data.getObject();
		} finally {
			data.dispose();
		}
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	public KeySet keySet() {
		return keys;
	}

	public Object put(String key, Object value) {
		// Two separate native calls. The result is null both when the key was absent and when its
		// stored value converts to null.
		Object val = get(key);
		set(key, value);
		return val;
	}

	public void putAll(Map<? extends String, ? extends Object> m) {
		// Uses set, as put does, so each key follows put's replace behaviour.
		for (Entry<? extends String, ? extends Object> ent : m.entrySet()) {
			set(ent.getKey(), ent.getValue());
		}
	}

	/***
	 * Removes the pair from the collection if it is present.
	 *
	 * @param key The name.
	 *
	 * @return
	 * The Value associated with name.
	 *
	 */
	public Object remove(Object key) {
		if (key == null || !(key instanceof String))
			return null;

		String name = (String)key;
		// The value is read first because it cannot be fetched once the pair is removed. It is
		// null when the name is absent.
		Object value = get(name);
		NStringWrapper nname = new NStringWrapper(name);
		try {
			BooleanByReference pResult = new BooleanByReference();
			NResult.check(NPropertyBagRemoveN(getHandle(), nname.getHandle(), pResult));
			// modCount changes only when a pair was actually removed.
			if (pResult.getValue()) {
				touch();
			}
		} finally {
			nname.dispose();
		}

		return value;
	}

	/***
	 * Removes the pair from the collection which is located at the specified position.
	 *
	 * @param index The index.
	 *
	 */
	public Entry<String, Object> remove(int index) {
		// Reading first gives the removed entry back. An invalid index throws here, before
		// anything is removed.
		Entry<String, Object> value = get(index);
		NResult.check(NPropertyBagRemoveAt(getHandle(), index));
		touch();
		return value;
	}

	/***
	 * Removes event handler for collection changed event.
	 *
	 * @see #addCollectionChangeListener(NCollectionChangeListener)
	 */
	public final void removeCollectionChangeListener(NCollectionChangeListener collectionChangeListener) {
		HNCallback callback = NTypes.createCallback(
				NSimpleReadOnlyCollection.collectionChangedCallback,
				this, null,
				new NStructureReadOnlyCollection.TheItemsToArray(
						Entry.class,
						NNameValuePairData.class,
						NTypeMap.getStructureDisposeMethod(NNameValuePairData.class)),
						collectionChangeListener);

		try {
			NResult.check(NPropertyBagRemoveCollectionChanged(getHandle(), callback));
		} finally {
			NTypes.free(callback);
		}
	}

	/***
	 * Sets the object value with specified name.
	 * @param key The name.
	 * @param value The value.
	 */
	public void set(String key, Object value) {
		NStringWrapper nname = new NStringWrapper(key);
		try {
			NValue nvalue = NValue.fromObject(value);
			try {
				NResult.check(NPropertyBagSetN(getHandle(), nname.getHandle(), NObject.toHandle(nvalue)));
				touch();
			} finally {
				if (nvalue != null) {
					nvalue.dispose();
				}
			}
		} finally {
			nname.dispose();
		}
	}

	public int size() {
		IntByReference pCount = new IntByReference();
		NResult.check(NPropertyBagGetCount(getHandle(), pCount));
		return pCount.getValue();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Entry<String, Object>[] toArray() {
		PointerByReference ppPairs = new PointerByReference();
		IntByReference pCount = new IntByReference();
		// After this call the caller owns the native pair array. Until it is wrapped, the outer
		// finally block is what frees it.
		NResult.check(NPropertyBagToArray(getHandle(), ppPairs, pCount));
		Pointer pairs = ppPairs.getValue();
		int count = pCount.getValue();
		try {
			NStructureArray<Entry<String, Object>, NNameValuePairData> dArray = new NStructureArray<Entry<String, Object>, NNameValuePairData>(
					(Class<Entry<String, Object>>) (Class) Entry.class, NNameValuePairData.class, pairs, count);
			// Clearing pairs and count passes the native array to dArray, so the outer
			// disposeArray call does nothing. If the NStructureArray constructor throws, the outer
			// block still frees the array.
			pairs = null;
			count = 0;
			try {
				// The entries are read out before dArray.dispose releases the native memory.
				return (Entry<String, Object>[])dArray.getObjectArray();
			} finally {
				dArray.dispose();

			}
		} finally {
			NTypes.disposeArray(NNameValuePairData.class, pairs, count,
					NTypeMap.getStructureDisposeMethod(NNameValuePairData.class));
		}
	}

	public ValueCollection values() {
		return values;
	}

	/**
	 * Views are created once per bag and hold the bag as their owner.
	 */
	private final EntrySet entries = new EntrySet(this);
	private final KeySet keys = new KeySet(this);
	private final ValueCollection values = new ValueCollection(this);
	private int modCount;
}
