/*
 * Provides the read-only counterpart of the mutable object collection: the same retrieval, lookup
 * and conversion logic, without add, remove or set. Element handles are fetched through the
 * owner's handle and wrapped with NObject.fromHandle or NObjectArray, and they are released
 * whenever no wrapper took them. The nested TheItemsToArray converter turns a native pointer and a
 * count into a Java array, and the mutable collection's getItemsToList returns it too.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public abstract class NObjectReadOnlyCollection<E extends NObject> extends NAbstractObjectReadOnlyCollection<E> {

	static {
		Native.register(NObjectReadOnlyCollection.class, NCore.NATIVE_LIBRARY);
	}

	protected NObjectReadOnlyCollection(Class<E> cls, NObject owner) {
		super(cls, owner);
	}

	private static native int NObjectEquals(HNObject object1, HNObject object2, BooleanByReference result);

	protected abstract int getAllNative(HNObject collection, NObjectArray<E> items, int count);

	public E get(HNObject handle) {
		int index = indexOf(handle);
		return index == -1 ? null : getInternal(index);
	}

	
	/**
	 * There are two paths, chosen by supportsGetAllOut. One uses a natively allocated array whose
	 * pointer is handed to NObjectArray; the other uses a buffer sized to items.length that
	 * getAllNative fills. Both return the number of items copied into items.
	 */
	protected final int getAllInternal(E[] items) {
		if (supportsGetAllOut()) {
			PointerByReference itemsRef = new PointerByReference();
			IntByReference countRef = new IntByReference();
			NResult.check(getAllOutNative(NObject.toHandle(owner), itemsRef, countRef));
			Pointer itemsPtr = itemsRef.getValue();
			int len = countRef.getValue();
			try {
				@SuppressWarnings("unchecked")
				NObjectArray<E> array = new NObjectArray<E>(cls, itemsPtr, len, true, true, isCache());
				itemsPtr = null;
				len = 0;
				try {
					array.getObjectArray(items, array.length());
					return array.length();
				} finally {
					array.dispose();
				}
			} finally {
				NObject.unrefArray(itemsPtr, len);
			}
		} else {
			int count = items.length;
			@SuppressWarnings("unchecked")
			NObjectArray<E> array = new NObjectArray<E>(cls, count, true, isCache());
			try {
				count = NResult.check(getAllNative(NObject.toHandle(owner), array, count));
				array.getObjectArray(items, count);
				return count;
			} finally {
				array.dispose();
			}
		}
	}

	
	/**
	 * Returns a new array holding every element. Clearing itemsPtr and count once NObjectArray is
	 * built leaves the finally block calling unrefArray with null and 0, so the raw array is
	 * released here only when that construction failed.
	 */
	protected final E[] getAllOutInternal() {
		PointerByReference itemsRef = new PointerByReference();
		IntByReference countRef = new IntByReference();
		NResult.check(getAllOutNative(NObject.toHandle(owner), itemsRef, countRef));
		Pointer itemsPtr = itemsRef.getValue();
		int count = countRef.getValue();
		try {
			@SuppressWarnings("unchecked")
			NObjectArray<E> array = new NObjectArray<E>(cls, itemsPtr, count, true, true, isCache());
			itemsPtr = null;
			count = 0;
			try {
				@SuppressWarnings("unchecked")
				E[] items = (E[]) array.getObjectArray();
				return items;
			} finally {
				array.dispose();
			}
		} finally {
			NObject.unrefArray(itemsPtr, count);
		}
	}

	
	protected final E getInternal(int index) {
		HNObjectByReference valueRef = new HNObjectByReference();
		NResult.check(getNative(NObject.toHandle(owner), index, valueRef));
		HNObject value = valueRef.getValue();
		try {
			E item = NObject.fromHandle(value, true, isCache(), cls);
			value = null;
			return item;
		} finally {
			NObject.unref(value);
		}
	}

	
	protected final NSimpleReadOnlyCollection.ItemsToArray getItemsToList() {
		return new TheItemsToArray<E>(cls, isCache());
	}

	/**
	 * Compares item with each element through NObjectEquals in index order and returns the first
	 * equal index, or -1. Every fetched element handle is unref'd before the next step or the
	 * return.
	 */
	public int indexOf(HNObject item) {
		int count = size();
		HNObject values = NObject.toHandle(owner);
		HNObjectByReference valueRef = new HNObjectByReference();
		BooleanByReference resultRef = new BooleanByReference();
		for (int i = 0; i < count; i++) {
			NResult.check(getNative(values, i, valueRef));
			HNObject value1 = valueRef.getValue();
			try {
				NResult.check(NObjectEquals(item, value1, resultRef));
				if (resultRef.getValue()) {
					return i;
				}
			} finally {
				NObject.unref(value1);
			}
		}
		return -1;
	}

	
	public final int indexOf(Object item) {
		return (item == null || !(item instanceof NObject)) ? -1 : indexOf(((NObject) item).getHandle());
	}

	protected boolean isCache() {
		return true;
	}

	/**
	 * Converts a native pointer to count handles into wrapped objects. It passes false for both
	 * flags that the getAll paths here set to true, and it leaves itemsPtr alone; only the
	 * NObjectArray wrapper is disposed.
	 */
	static final class TheItemsToArray<E extends NObject> implements NSimpleReadOnlyCollection.ItemsToArray {

		final Class<E> cls;
		final boolean isCache;

		public TheItemsToArray(Class<E> cls, boolean isCache) {
			this.cls = cls;
			this.isCache = isCache;
		}

		public Object[] convert(Pointer itemsPtr, int count) {
			NObjectArray<E> array = new NObjectArray<E>(cls, itemsPtr, count, false, false, isCache);
			try {
				return array.getObjectArray();
			} finally {
				array.dispose();
			}
		}
	}
}
