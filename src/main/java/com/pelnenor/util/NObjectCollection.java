/*
 * Implements the handle-level operations of a mutable collection of wrapped native objects that
 * belong to an owner object. Each operation passes the owner's handle to a native function and
 * checks the returned status with NResult.check. Returned handles are turned into Java wrappers
 * with NObject.fromHandle or NObjectArray, and any handle that no wrapper took is released.
 * Subclasses supply the native entry points, including getAllNative, and may override isCache,
 * whose value is passed to every wrapper conversion here.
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

public abstract class NObjectCollection<E extends NObject> extends NAbstractObjectCollection<E> {

	static {
		Native.register(NObjectCollection.class, NCore.NATIVE_LIBRARY);
	}

	protected NObjectCollection(Class<E> cls, NObject owner) {
		super(cls, owner);
	}

	private static native int NObjectEquals(HNObject object1, HNObject object2, BooleanByReference result);

	/**
	 * Called only by getAllInternal, with a buffer sized to the caller's array. Its int result
	 * goes through NResult.check and is then used as the number of items to copy.
	 */
	protected abstract int getAllNative(HNObject collection, NObjectArray<E> items, int count);

	
	protected final void addInternal(int index, E item) {
		NResult.check(addNative(NObject.toHandle(owner), index, NObject.toHandle(item)));
	}

	
	protected final int addWithOutIndexInternal(E item) {
		IntByReference indexRef = new IntByReference();
		NResult.check(addWithOutIndexNative(NObject.toHandle(owner), NObject.toHandle(item), indexRef));
		return indexRef.getValue();
	}

	/**
	 * Finds the index with indexOf and then fetches that element again through getInternal, so a
	 * match costs one more native fetch; returns null when no element compares equal.
	 */
	public E get(HNObject handle) {
		int index = indexOf(handle);
		return index == -1 ? null : getInternal(index);
	}

	
	/**
	 * Copies all elements into items and returns how many were copied. When supportsGetAllOut is
	 * true, the native side allocates the array. itemsPtr and len are cleared once NObjectArray
	 * holds it, so the outer finally releases the raw handles only if that constructor threw.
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
			// Otherwise the caller's array length sets the capacity of a Java-allocated buffer,
			// and the checked native result is the count to copy.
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
		return new NObjectReadOnlyCollection.TheItemsToArray<E>(cls, isCache());
	}

	/**
	 * Does a linear scan: it fetches each element handle by index and compares it with item
	 * through NObjectEquals, so one lookup costs up to size() pairs of native calls. Each fetched
	 * handle is released in finally, including the matching one before i is returned. A result of
	 * -1 means no element compared equal.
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

	
	protected final int removeWithOutIndexInternal(E item) {
		IntByReference indexRef = new IntByReference();
		NResult.check(removeWithOutIndexNative(NObject.toHandle(owner), NObject.toHandle(item), indexRef));
		return indexRef.getValue();
	}

	
	protected final void setInternal(int index, E value) {
		NResult.check(setNative(NObject.toHandle(owner), index, NObject.toHandle(value)));
	}
}
