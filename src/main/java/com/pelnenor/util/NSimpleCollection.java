/*
 * Maps a set of natives onto the add, remove, clear, size and array operations of
 * NAbstractCollection, always working on the owner's native handle. Subclasses supply the natives
 * and item conversions and turn optional paths on with the supports methods, all of which default
 * to false except supportsEquality. When a path is off, the code falls back: a plain add reports
 * the prior size as its index, ranges are removed one item at a time, and arrays come from the
 * base class. Every native status goes through NResult.check. Change listeners are passed to the
 * native side wrapped in a short-lived callback handle.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.event.NCollectionChangeListener;
import com.sun.jna.ptr.IntByReference;

import java.lang.reflect.Array;

/**
 * Modifiable counterpart of NSimpleReadOnlyCollection: a list whose items live in a native owner
 * object and are reached through per-collection natives.
 */
public abstract class NSimpleCollection<E> extends NAbstractCollection<E> {

	/**
	 * Element class used to build typed arrays in toArray; the constructor rejects null.
	 */
	protected final Class<E> cls;

	protected NSimpleCollection(Class<E> cls, NObject owner) {
		super(owner);
		if (cls == null) {
			throw new NullPointerException("cls");
		}
		this.cls = cls;
	}

	protected abstract int sizeNative(HNObject hCollection, IntByReference pCount);

	protected abstract int clearNative(HNObject hCollection);

	protected abstract int removeNative(HNObject hCollection, int index);

	protected abstract int removeRangeNative(HNObject hCollection, int index, int count);

	protected abstract int getCapacityNative(HNObject hCollection, IntByReference pCapacity);

	protected abstract int setCapacityNative(HNObject hCollection, int capacity);

	protected abstract int addCollectionChangedNative(HNObject hCollection, HNCallback hCallback);

	protected abstract int removeCollectionChangedNative(HNObject hCollection, HNCallback hCallback);

	protected abstract int addWithOutIndexInternal(E item);

	protected abstract void addPlainInternal(E item);

	protected abstract int removeWithOutIndexInternal(E item);

	protected abstract int getAllInternal(E[] arr);

	protected abstract E[] getAllOutInternal();

	protected abstract NTypes.TargetTransform getObjectToCollection();

	protected abstract NSimpleReadOnlyCollection.ItemsToArray getItemsToList();

	protected boolean supportsGetAll() {
		return false;
	}

	protected boolean supportsGetAllOut() {
		return false;
	}

	protected boolean supportsAddWithOutIndex() {
		return false;
	}

	protected boolean supportsEquality() {
		return true;
	}

	protected boolean supportsCollectionChanged() {
		return false;
	}

	protected boolean supportsRemoveRange() {
		return false;
	}

	/**
	 * Returns the index the item was added at: reported by the native add, or the size before a
	 * plain add.
	 */
	@Override
	protected int addInternal(E item) {
		if (supportsAddWithOutIndex()) {
			return addWithOutIndexInternal(item);
		}
		// The index is read before the add: with 3 items, the new one is reported at index 3.
		int index = size();
		addPlainInternal(item);
		return index;
	}

	@Override
	protected int removeInternal(E item) {
		// When the subclass can't compare items, removal by value is refused outright instead of
		// searching.
		if (!supportsEquality()) {
			throw new UnsupportedOperationException();
		}
		return super.removeInternal(item);
	}

	@Override
	protected void removeInternal(int index) {
		// Bounds are left to the native call; its status goes through NResult.check.
		NResult.check(removeNative(NObject.toHandle(owner), index));
	}

	@Override
	protected void clearInternal() {
		NResult.check(clearNative(NObject.toHandle(owner)));
	}

	/**
	 * Without a native range removal the items are removed one by one, from the last.
	 */
	@Override
	protected void removeRangeInternal(int index, int count) {
		HNObject hOwner = NObject.toHandle(owner);
		if (supportsRemoveRange()) {
			NResult.check(removeRangeNative(hOwner, index, count));
		} else {
			// Removing from the end keeps the lower indices valid: index 2 with count 3 removes 4,
			// then 3, then 2; a count of 0 removes nothing.
			for (int i = index + count - 1; i >= index; i--) {
				NResult.check(removeNative(hOwner, i));
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public final E[] toArray() {
		if (supportsGetAllOut()) {
			// With the out read available, the array comes from getAllOutInternal; otherwise a cls
			// array of exactly size() slots is made and filled by toArray(T[]).
			return getAllOutInternal();
		}
		return toArray((E[]) Array.newInstance(cls, size()));
	}

	@SuppressWarnings("unchecked")
	@Override
	public final <T> T[] toArray(T[] a) {
		// A too-short array is replaced by a new one with the same component type and exactly
		// size() slots.
		if (supportsGetAll() || supportsGetAllOut()) {
			int size = size();
			if (a.length < size) {
				a = (T[]) Array.newInstance(a.getClass().getComponentType(), size);
			}
			if (size > 0) {
				// size becomes the count getAllInternal reports. Every slot after it is set to
				// null, so with a 5-slot array and 3 items, slots 3 and 4 become null.
				size = getAllInternal((E[]) (Object[]) a);
			}
			for (int i = size; i < a.length; i++) {
				a[i] = null;
			}
			return a;
		}
		// Neither native read is available, so the base class builds the array.
		return super.toArray(a);
	}

	public final void addCollectionChangeListener(NCollectionChangeListener listener) {
		addCallback(NSimpleReadOnlyCollection.collectionChangedCallback, getItemsToList(), listener, true);
	}

	public final void removeCollectionChangeListener(NCollectionChangeListener listener) {
		addCallback(NSimpleReadOnlyCollection.collectionChangedCallback, getItemsToList(), listener, false);
	}

	/**
	 * Collections without change notification ignore listeners. The callback handle is freed right
	 * after the native call; removal builds an equal callback from the same listener.
	 */
	private void addCallback(NSimpleReadOnlyCollection.NCollectionChangedCallback proc, Object itemsToList,
			java.util.EventListener listener, boolean add) {
		// Returns quietly, so a listener on such a collection is neither registered nor called.
		if (!supportsCollectionChanged()) {
			return;
		}
		HNCallback hCallback = NTypes.createCallback(proc, owner, getObjectToCollection(), itemsToList, listener);
		try {
			HNObject hOwner = NObject.toHandle(owner);
			NResult.check(add ? addCollectionChangedNative(hOwner, hCallback) : removeCollectionChangedNative(hOwner, hCallback));
		} finally {
			// Freed in finally, so the handle is released whether the native call succeeds or
			// fails.
			NTypes.free(hCallback);
		}
	}

	@Override
	public final int size() {
		// Asked from the native owner on every call and never cached, so a loop bounded by size()
		// queries it each time.
		IntByReference pCount = new IntByReference();
		NResult.check(sizeNative(NObject.toHandle(owner), pCount));
		return pCount.getValue();
	}
}
