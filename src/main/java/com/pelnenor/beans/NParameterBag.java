/*
 * Wraps a native parameter bag handle as a java.util.Map from String names to plain Java values,
 * with reads and writes delegated to native functions bound in the static block. A value is read
 * through a native value object that NValue.toObject converts and that is then disposed; writes go
 * the other way through NValue.fromObject. The entry, key and value views are built once per bag,
 * query the bag's handle on demand and share its modCount, which set and the entry view's touch
 * raise. Removal and clearing are rejected, as are most mutating operations of the views.
 */
package com.pelnenor.beans;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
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
import com.pelnenor.util.NPropertyBag;
import com.pelnenor.util.NStructureCollection;
import com.pelnenor.util.ObjectCollection;
import com.pelnenor.util.StringReadOnlyCollection;
import com.pelnenor.util.jna.NNameValuePairData;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Map;
import java.util.Set;

/**
 * Represents a collection of name-value pairs.
 *
 * @see NParameterDescriptor
 */
public final class NParameterBag extends NObject implements Cloneable, Map<String, Object> {

	static {
		// Binds this class's private static native methods to the core native library through JNA
		// direct mapping; doing it in the static initializer means it happens before any of them
		// can be called.
		Native.register(NParameterBag.class, NCore.NATIVE_LIBRARY);

		// Hands NTypeMap the native type function and a factory for this class, passing
		// NPropertyBag.class as the last argument.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return NParameterBagTypeOf(phType);
			}
		}, NParameterBag.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// Handles wrapped through this factory are not claimed (false), unlike the handle
				// made by the public constructor.
				return new NParameterBag(handle, false);
			}
		}, NPropertyBag.class);
	}

	/**
	 * Collection of <code>NParameterBag</code> values.
	 */
	public static final class ValueCollection extends ObjectCollection {

		/**
		 * Live view of the bag's values in index order: size, get by index, replace by index and
		 * the bulk fetch go to native calls on the owner's handle, and the remaining native hooks
		 * throw UnsupportedOperationException.
		 */
		public ValueCollection(NParameterBag owner) {
			super(owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, HNObject item) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, HNObject item, IntByReference pIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int clearNative(HNObject handle) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject handle, ObjectArray array, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference ppElements, IntByReference pCount) {
			// One native call returns an array pointer and a count; supportsGetAllOut below
			// returns true to advertise this path.
			return NParameterBagGetValues(handle, ppElements, pCount);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference pCapacity) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getModCount() {
			// Reads the owner's counter, so this view and the bag report the same count, which set
			// raises.
			return ((NParameterBag) owner).modCount;
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference phItem) {
			return NParameterBagGetValue(handle, index, phItem);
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
		protected int removeNative(HNObject handle, int index) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeWithOutIndexNative(HNObject handle, HNObject item, IntByReference pIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int capacity) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setNative(HNObject handle, int index, HNObject item) {
			// Replaces the value at an index directly on the native side; this path does not go
			// through NParameterBag.set or its touch call.
			return NParameterBagSetValue(handle, index, item);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference pSize) {
			// The key and entry views use the same native count call, so all three report the same
			// size.
			return NParameterBagGetCount(handle, pSize);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}
	}

	/**
	 * Represents a collection of <code>NParameterBag</code> keys.
	 */
	public static final class KeySet extends StringReadOnlyCollection implements Set<String> {

		/**
		 * Read-only live view of parameter names; membership uses the bag's name lookup instead of
		 * scanning, and names are fetched by index or in one bulk call.
		 */
		public KeySet(NParameterBag owner) {
			super(owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean contains(Object o) {
			// Delegates to containsKey, so null and non-String arguments answer false without a
			// native call.
			return ((NParameterBag) owner).containsKey(o);
		}

		@Override
		protected int getAllNative(HNObject handle, StringArray array, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference array, IntByReference pCount) {
			return NParameterBagGetKeys(handle, array, pCount);
		}

		@Override
		protected int getModCount() {
			return ((NParameterBag) owner).modCount;
		}

		@Override
		protected int getNative(HNObject handle, int index, HNStringByReference phItem) {
			// Each name comes back as a native string handle written into phItem.
			return NParameterBagGetKey(handle, index, phItem);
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
		protected int sizeNative(HNObject handle, IntByReference pSize) {
			return NParameterBagGetCount(handle, pSize);
		}


		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}
	}

	/**
	 * Represents a set of name-value pair items.
	 */
	public static final class EntrySet extends NStructureCollection<Map.Entry<String, Object>, NNameValuePairData>
			implements Set<Map.Entry<String, Object>> {

		@SuppressWarnings({"unchecked", "rawtypes"})
		public EntrySet(NParameterBag owner) {
			// The raw casts let Map.Entry serve as the element class, with NNameValuePairData as
			// the native struct each entry is read from.
			super((Class) Map.Entry.class, NNameValuePairData.class, owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, NNameValuePairData item) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, NNameValuePairData item) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, NNameValuePairData item, IntByReference pIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int clearNative(HNObject handle) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<Map.Entry<String, Object>, NNameValuePairData> array, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference array, IntByReference pCount) {
			// Bulk fetch uses the same native call as NParameterBag.toArray.
			return NParameterBagToArray(handle, array, pCount);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference pCapacity) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getModCount() {
			return ((NParameterBag) owner).modCount;
		}

		@Override
		protected int getNative(HNObject handle, int index, NNameValuePairData item) {
			// Fills the given struct with the pair at index, the same native call
			// NParameterBag.get(int) makes.
			return NParameterBagGetAt(handle, index, item);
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
		protected int removeNative(HNObject handle, int index) {
			throw new UnsupportedOperationException();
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
		protected int setNative(HNObject handle, int index, NNameValuePairData item) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference pSize) {
			return NParameterBagGetCount(handle, pSize);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		/**
		 * Forwards to the bag's touch, raising the counter that all three views read through
		 * getModCount.
		 */
		@Override
		protected void touch() {
			((NParameterBag) owner).touch();
		}
	}

	/**
	 * Raised by touch after each accepted set; the three views read it through getModCount.
	 */
	private int modCount;
	/**
	 * The views are created once in the constructor with this bag as owner, and entrySet, keySet
	 * and values return these same instances.
	 */
	private final EntrySet entries;
	private final KeySet keys;
	private final ValueCollection values;

	/**
	 * Both construction paths end here; claimHandle is true from the public constructor and false
	 * from the NTypeMap factory.
	 */
	private NParameterBag(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
		entries = new EntrySet(this);
		keys = new KeySet(this);
		values = new ValueCollection(this);
	}

	/**
	 * Copies the descriptors into a native object array only for the duration of the create call;
	 * the array is disposed in the finally block whether or not the call succeeds, and the new
	 * handle is read only after NResult.check has returned.
	 */
	private static HNObject create(NParameterDescriptor[] descriptors) {
		HNObjectByReference ppObj = new HNObjectByReference();
		NObjectArray<NParameterDescriptor> oDescriptors = new NObjectArray<NParameterDescriptor>(NParameterDescriptor.class, descriptors);
		try {
			NResult.check(NParameterBagCreate(oDescriptors, oDescriptors.length(), ppObj));
		} finally {
			oDescriptors.dispose();
		}
		return ppObj.getValue();
	}

	/**
	 * Asks the native library for this class's type and wraps the returned handle as an NType.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NParameterBagTypeOf(phType));
		HNObject phValue = phType.getValue();
		try {
			NType type = NObject.fromHandle(phValue, true, true, NType.class);
			// the returned object now owns the handle
			phValue = null;
			return type;
		} finally {
			// Receives null once fromHandle has succeeded, and the raw handle only when wrapping
			// failed.
			NObject.unref(phValue);
		}
	}

	/**
	 * Called by set after a native write that NResult.check accepted, and by the entry view.
	 */
	private void touch() {
		modCount++;
	}

	/**
	 * Creates parameter bag with specified descriptors.
	 *
	 * @param descriptors Array of descriptors.
	 */
	public NParameterBag(NParameterDescriptor[] descriptors) {
		// The new handle is wrapped with claimHandle set to true.
		this(create(descriptors), true);
	}

	/**
	 * Applies the parameters in <code>propertybag</code> to this object.
	 *
	 * @param propertyBag NPropertyBag to apply.
	 */
	public void apply(NPropertyBag propertyBag) {
		// This overload does not ignore unknown parameters; ignoreUnknown is false.
		apply(propertyBag, false);
	}

	/**
	 * Applies the parameters in <code>propertybag</code> to this object.
	 *
	 * @param propertyBag NPropertyBag to apply.
	 * @param ignoreUnknown Flag indicating whether to ignore unknown parameters.
	 */
	public void apply(NPropertyBag propertyBag, boolean ignoreUnknown) {
		// A null bag is rejected before its handle is read; the message names the argument as
		// value.
		if (propertyBag == null) {
			throw new NullPointerException("value");
		}
		NResult.check(NParameterBagApplyPropertyBag(getHandle(), propertyBag.getHandle(), ignoreUnknown));
	}

	@Override
	public void clear() {
		// Clearing is not supported; remove below is rejected the same way.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsKey(Object key) {
		// Only String keys can name a parameter, so null or other types answer false without a
		// native call; the name is wrapped as a native string for the call and disposed
		// afterwards.
		if (key == null || !(key instanceof String)) {
			return false;
		}
		BooleanByReference pbValue = new BooleanByReference();
		NStringWrapper oName = new NStringWrapper((String) key);
		try {
			NResult.check(NParameterBagContainsN(getHandle(), oName.getHandle(), pbValue));
			return pbValue.getValue();
		} finally {
			oName.dispose();
		}
	}

	@Override
	public boolean containsValue(Object value) {
		// Linear scan over the value view, matching by identity first and then by equals, so a
		// null argument matches only a null value.
		for (Object v : values()) {
			if (value == v || (value != null && value.equals(v))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public EntrySet entrySet() {
		return entries;
	}

	@Override
	public Object get(Object key) {
		// Null and non-String keys return null without a native call, the same result a missing
		// name gives.
		if (key == null || !(key instanceof String)) {
			return null;
		}
		HNObjectByReference phObj = new HNObjectByReference();
		BooleanByReference pbFound = new BooleanByReference();
		NStringWrapper oName = new NStringWrapper((String) key);
		try {
			// TryGetN reports absence through pbFound, so a missing name returns null below rather
			// than going through a value conversion.
			NResult.check(NParameterBagTryGetN(getHandle(), oName.getHandle(), phObj, pbFound));
			if (!pbFound.getValue()) {
				return null;
			}
			HNObject hValue = phObj.getValue();
			try {
				// Ownership of the value handle moves to the NValue wrapper, so hValue is cleared
				// and the outer unref acts on the raw handle only if wrapping failed; the wrapper
				// is disposed once its content has been converted to a Java object.
				NValue phValue = NObject.fromHandle(hValue, NValue.class);
				hValue = null;
				try {
					return NValue.toObject(phValue);
				} finally {
					if (phValue != null) {
						phValue.dispose();
					}
				}
			} finally {
				NObject.unref(hValue);
			}
		} finally {
			oName.dispose();
		}
	}

	/**
	 * Gets name-value pair item.
	 *
	 * @param index Zero-based index of the pair name-value pair to get.
	 * @return {@link Map.Entry Entry} instance representing the item.
	 */
	public Map.Entry<String, Object> get(int index) {
		// The pair is read into a temporary struct, turned into a Map.Entry by getObject, and the
		// struct is disposed on every path.
		NNameValuePairData pair = new NNameValuePairData();
		try {
			NResult.check(NParameterBagGetAt(getHandle(), index, pair));
			@SuppressWarnings("unchecked")
			Map.Entry<String, Object> entry = (Map.Entry<String, Object>) pair.getObject();
			return entry;
		} finally {
			pair.dispose();
		}
	}

	@Override
	public boolean isEmpty() {
		// Costs one native count call each time.
		return size() == 0;
	}

	@Override
	public KeySet keySet() {
		return keys;
	}

	@Override
	public Object put(String key, Object value) {
		// Reads the old value with get before writing, so a new name returns null; each put makes
		// a native lookup and a native write.
		Object current = get(key);
		set(key, value);
		return current;
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {
		// Entries go in one at a time through set, so if one fails part-way the earlier ones stay
		// written and each of them has already raised modCount.
		for (Map.Entry<? extends String, ? extends Object> entry : m.entrySet()) {
			set(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public Object remove(Object key) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Sets the value of the parameter with the given name.
	 *
	 * @param name Name of the parameter.
	 * @param value Value of the parameter.
	 */
	public void set(String name, Object value) {
		// The name and the converted value are both native objects here, released in nested
		// finally blocks in reverse order of creation.
		NStringWrapper oName = new NStringWrapper(name);
		try {
			// fromObject may yield no wrapper, which the null guard in the finally block allows
			// for; NObject.toHandle then receives null.
			NValue phValue = NValue.fromObject(value);
			try {
				NResult.check(NParameterBagSetN(getHandle(), oName.getHandle(), NObject.toHandle(phValue)));
				// touch runs only once NResult.check has returned for the write.
				touch();
			} finally {
				if (phValue != null) {
					phValue.dispose();
				}
			}
		} finally {
			oName.dispose();
		}
	}

	@Override
	public int size() {
		IntByReference pCount = new IntByReference();
		NResult.check(NParameterBagGetCount(getHandle(), pCount));
		return pCount.getValue();
	}

	@SuppressWarnings("unchecked")
	public Map.Entry<String, Object>[] toArray() {
		// One native call returns a pointer to an array of name-value structs and its length.
		PointerByReference ppPairs = new PointerByReference();
		IntByReference pCount = new IntByReference();
		NResult.check(NParameterBagToArray(getHandle(), ppPairs, pCount));
		Pointer pPairs = ppPairs.getValue();
		int count = pCount.getValue();

		try {
			NStructureArray<Map.Entry<String, Object>, NNameValuePairData> wrapper = new NStructureArray<Map.Entry<String, Object>, NNameValuePairData>(
					(Class<Map.Entry<String, Object>>) (Class<?>) Map.Entry.class, NNameValuePairData.class, pPairs, count);
			// the wrapper now owns the native array
			pPairs = null;
			// With the pointer and count cleared, the finally block passes null and zero to
			// disposeArray, and it receives the native array itself only when constructing the
			// wrapper failed.
			count = 0;
			try {
				// The Java entries are taken from the wrapper before it is disposed.
				return (Map.Entry<String, Object>[]) wrapper.getObjectArray();
			} finally {
				wrapper.dispose();
			}
		} finally {
			NTypes.disposeArray(NNameValuePairData.class, pPairs, count, NTypeMap.getStructureDisposeMethod(NNameValuePairData.class));
		}
	}

	/**
	 * Converts the NParameterBag object to an NPropertyBag object.
	 *
	 * @return {@link NPropertyBag} object that was converted from this object.
	 */
	public NPropertyBag toPropertyBag() {
		HNObjectByReference phObj = new HNObjectByReference();
		// The native call writes a property bag handle; it is wrapped as NPropertyBag, and the raw
		// handle reaches unref in the finally block only if wrapping failed.
		NResult.check(NParameterBagToPropertyBag(getHandle(), phObj));
		HNObject phValue = phObj.getValue();
		try {
			NPropertyBag bag = NObject.fromHandle(phValue, NPropertyBag.class);
			phValue = null;
			return bag;
		} finally {
			NObject.unref(phValue);
		}
	}

	@Override
	public ValueCollection values() {
		return values;
	}

	/**
	 * Bound by Native.register in the static block; each native function returns an int result
	 * code for NResult.check and writes any outputs through its by-reference arguments.
	 */
	@SuppressWarnings("unused")
	private static native int NParameterBagCreate(NObjectArray<NParameterDescriptor> pDescriptors, int count,
			HNObjectByReference phObj);

	@SuppressWarnings("unused")
	private static native int NParameterBagGetCount(HNObject handle, IntByReference pCount);

	@SuppressWarnings("unused")
	private static native int NParameterBagGetValue(HNObject handle, int nIndex, HNObjectByReference phItem);

	@SuppressWarnings("unused")
	private static native int NParameterBagSetValue(HNObject handle, int nIndex, HNObject hItem);

	@SuppressWarnings("unused")
	private static native int NParameterBagToArray(HNObject handle, PointerByReference ppItems, IntByReference pnItemCount);

	@SuppressWarnings("unused")
	private static native int NParameterBagGetValues(HNObject handle, PointerByReference ppValues, IntByReference pnValueCount);

	@SuppressWarnings("unused")
	private static native int NParameterBagGetAt(HNObject handle, int item, NNameValuePairData pItem);

	@SuppressWarnings("unused")
	private static native int NParameterBagGetKey(HNObject handle, int nIndex, HNStringByReference phName);

	@SuppressWarnings("unused")
	private static native int NParameterBagGetKeys(HNObject handle, PointerByReference ppNames, IntByReference pnNameCount);

	@SuppressWarnings("unused")
	private static native int NParameterBagTryGetN(HNObject handle, HNString hName, HNObjectByReference phValue, BooleanByReference pbFound);

	@SuppressWarnings("unused")
	private static native int NParameterBagGetN(HNObject handle, HNString hName, HNObjectByReference phValue);

	@SuppressWarnings("unused")
	private static native int NParameterBagSetN(HNObject handle, HNString hName, HNObject hValue);

	@SuppressWarnings("unused")
	private static native int NParameterBagContainsN(HNObject handle, HNString hName, BooleanByReference pbValue);

	@SuppressWarnings("unused")
	private static native int NParameterBagToPropertyBag(HNObject handle, HNObjectByReference phObj);

	@SuppressWarnings("unused")
	private static native int NParameterBagApplyPropertyBag(HNObject handle, HNObject hObj, boolean bIgnoreUnknown);

	@SuppressWarnings("unused")
	private static native int NParameterBagTypeOf(HNObjectByReference phType);

}
