/*
 * Serves as the base for read-only views of a native collection reached through the owner object's
 * handle. Size is asked of the native side on every call, and toArray uses bulk native fetches
 * when a subclass enables them, else the superclass iteration. Listener methods build a temporary
 * callback handle that binds one of two shared static callbacks to the owner, a target transform,
 * an item converter and the listener, pass it to the subclass's native add or remove hook, then
 * free it. One callback turns native change notices into collection change events; the other turns
 * them into "Count" property changes.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NCallback;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.event.NCollectionChangeEvent;
import com.pelnenor.util.event.NCollectionChangeListener;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Array;

@SuppressWarnings("rawtypes")
public abstract class NSimpleReadOnlyCollection<E> extends NAbstractReadOnlyCollection<E> {

	/**
	 * Turns a native item pointer and count into a Java array; getItemsToList supplies it and the
	 * change callback reads it back from the callback parameter.
	 */
	interface ItemsToArray {
		Object[] convert(Pointer items, int size);
	}

	/**
	 * Element class used to create a correctly typed array when toArray() falls back to
	 * toArray(E[]).
	 */
	protected final Class<E> cls;

	protected NSimpleReadOnlyCollection(Class<E> cls, NObject owner) {
		super(owner);
		if (cls == null) {
			throw new NullPointerException("cls");
		}
		this.cls = cls;
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public final E[] toArray() {
		// getAllOut fetches everything in one native call. Otherwise an array of cls is filled by
		// getAll or, without it, by the superclass's iteration.
		if (supportsGetAllOut()) {
			return getAllOutInternal();
		}
		return toArray((E[]) Array.newInstance(cls, size()));
	}

	@SuppressWarnings("unchecked")
	@Override
	public final <T> T[] toArray(T[] a) {
		// The size is read once and the array grown to it if needed; getAllInternal returns how
		// many items it wrote, and every slot from there on is set to null. Example: a of length 5
		// with 3 items leaves a[3] and a[4] null; with 0 items nothing is fetched and all 5 slots
		// become null.
		if (supportsGetAll() || supportsGetAllOut()) {
			int size = size();
			if (a.length < size) {
				a = (T[]) Array.newInstance(a.getClass().getComponentType(), size);
			}
			if (size > 0) {
				size = getAllInternal((E[]) (Object[]) a);
			}
			for (int i = size; i < a.length; i++) {
				a[i] = null;
			}
			return a;
		}
		return super.toArray(a);
	}

	protected abstract int sizeNative(HNObject hCollection, IntByReference pCount);

	/**
	 * These three flags default to false, which makes toArray use the superclass and makes the
	 * listener methods do nothing; subclasses override them.
	 */
	protected boolean supportsGetAll() {
		return false;
	}

	protected boolean supportsGetAllOut() {
		return false;
	}

	protected boolean supportsCollectionChanged() {
		return false;
	}

	interface NCollectionChangedCallback extends NCallback {
		int invoke(HNObject hSender, int action, int newIndex, Pointer newItems, int newItemsCount,
			int oldIndex, Pointer oldItems, int oldItemsCount, Pointer pParam);
	}

	/**
	 * Shared by all collections: each side's items become a list only when its pointer is non-null
	 * and non-zero, otherwise that side is null. Any Throwable is stored with setLastError and its
	 * code returned to the native caller instead of propagating.
	 */
	static final NCollectionChangedCallback collectionChangedCallback = new NCollectionChangedCallback() {

		@SuppressWarnings("unchecked")
		@Override
		public int invoke(HNObject hSender, int action, int newIndex, Pointer newItems, int newItemsCount,
			int oldIndex, Pointer oldItems, int oldItemsCount, Pointer pParam) {
			try {
				NTypes.CallbackParam param = (NTypes.CallbackParam)NTypes.getObjectFromPointer(pParam);

				ArrayReadOnlyList newItemsList = null;
				if ((newItems != null) && (Pointer.nativeValue(newItems) != 0)) {
					newItemsList = new ArrayReadOnlyList<>(((ItemsToArray)param.getParam()).convert(newItems, newItemsCount));
				}
				ArrayReadOnlyList oldItemsList = null;
				// Old and new items pointing to the same memory share one list
				if ((oldItems != null) && (newItems != null)
					&& (Pointer.nativeValue(oldItems) == Pointer.nativeValue(newItems))) {
					oldItemsList = newItemsList;
				} else if ((oldItems != null) && (Pointer.nativeValue(oldItems) != 0)) {
					oldItemsList = new ArrayReadOnlyList<>(((ItemsToArray)param.getParam()).convert(oldItems, oldItemsCount));
				}
				((NCollectionChangeListener)param.getListener()).collectionChanged(
					new NCollectionChangeEvent(param.getTarget(hSender, NObject.class),
						NCollectionChangedAction.get(action), newIndex, newItemsList, oldIndex, oldItemsList)
				);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	static final NCollectionChangedCallback collectionChangedToCountChangedCallback = new NCollectionChangedCallback() {

		@SuppressWarnings("unchecked")
		@Override
		public int invoke(HNObject hSender, int action, int newIndex, Pointer newItems, int newItemsCount,
			int oldIndex, Pointer oldItems, int oldItemsCount, Pointer pParam) {
			try {
				// REPLACE and MOVE are skipped because neither changes the count; every other
				// action fires a "Count" change with null old and new values.
				if ((action != NCollectionChangedAction.REPLACE.getValue())
					&& (action != NCollectionChangedAction.MOVE.getValue())) {
					NTypes.CallbackParam param = (NTypes.CallbackParam)NTypes.getObjectFromPointer(pParam);
					((PropertyChangeListener)param.getListener()).propertyChange(
						new PropertyChangeEvent(param.getTarget(hSender, NObject.class), "Count", null, null));
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	protected abstract int addCollectionChangedNative(HNObject hCollection, HNCallback hCallback);

	protected abstract int removeCollectionChangedNative(HNObject hCollection, HNCallback hCallback);

	protected abstract int getAllInternal(E[] arr);

	protected abstract E[] getAllOutInternal();

	protected abstract NTypes.TargetTransform getObjectToCollection();

	protected abstract ItemsToArray getItemsToList();

	/**
	 * Returns quietly when the collection does not report changes.
	 */
	public final void addCollectionChangeListener(NCollectionChangeListener listener) {
		if (!supportsCollectionChanged()) {
			return;
		}
		// The callback handle is freed in the finally block whether registration succeeds or the
		// check throws.
		HNCallback hCallback = NTypes.createCallback(collectionChangedCallback, owner, getObjectToCollection(), getItemsToList(), listener);
		try {
			NResult.check(addCollectionChangedNative(NObject.toHandle(owner), hCallback));
		} finally {
			NTypes.free(hCallback);
		}
	}

	public final void removeCollectionChangeListener(NCollectionChangeListener listener) {
		if (!supportsCollectionChanged()) {
			return;
		}
		// Removal builds a fresh callback handle from the same static callback, owner, transform,
		// converter and listener that the add method uses, instead of reusing the handle from add.
		HNCallback hCallback = NTypes.createCallback(collectionChangedCallback, owner, getObjectToCollection(), getItemsToList(), listener);
		try {
			NResult.check(removeCollectionChangedNative(NObject.toHandle(owner), hCallback));
		} finally {
			NTypes.free(hCallback);
		}
	}

	public final void addPropertyChangeListener(PropertyChangeListener listener) {
		if (!supportsCollectionChanged()) {
			return;
		}
		// The count callback never reads items, so no item converter is passed.
		HNCallback hCallback = NTypes.createCallback(collectionChangedToCountChangedCallback, owner, getObjectToCollection(), null, listener);
		try {
			NResult.check(addCollectionChangedNative(NObject.toHandle(owner), hCallback));
		} finally {
			NTypes.free(hCallback);
		}
	}

	public final void removePropertyChangeListener(PropertyChangeListener listener) {
		if (!supportsCollectionChanged()) {
			return;
		}
		HNCallback hCallback = NTypes.createCallback(collectionChangedToCountChangedCallback, owner, getObjectToCollection(), null, listener);
		try {
			NResult.check(removeCollectionChangedNative(NObject.toHandle(owner), hCallback));
		} finally {
			NTypes.free(hCallback);
		}
	}

	@Override
	public final int size() {
		// Nothing is cached; each call asks the native collection for its current count.
		IntByReference pCount = new IntByReference();
		NResult.check(sizeNative(NObject.toHandle(owner), pCount));
		return pCount.getValue();
	}
}
