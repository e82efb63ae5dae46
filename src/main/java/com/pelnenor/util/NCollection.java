/*
 * Exposes a natively held collection as a java.util.List by routing every operation through
 * JNA-bound native functions that take the collection handle. Java items are wrapped as NValue or
 * array objects for each call, and the wrappers are disposed in finally blocks. Native results are
 * converted back to Java objects. The static initializer binds the native methods and registers
 * the type, its handle factory and the change callback with NTypeMap. The modCount counter, bumped
 * by mutating calls, lets EntryListIterator and EntrySubList detect changes made outside them.
 * Change listeners are reached through a shared static callback that turns native notifications
 * into NCollectionChangeEvent objects.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NCallback;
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
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class NCollection extends NObjectPart implements List<Object> {

	/**
	 * Single shared native-to-Java bridge for change notifications; the listener and the target
	 * object are recovered from the opaque param pointer rather than stored in the callback
	 * instance.
	 */
	private static final NCollectionCollectionChangedCallback collectionChangedCallback = new NCollectionCollectionChangedCallback() {
		@Override
		public int invoke(HNObject handle, int action, int newItemIndex, Pointer newItems, int newItemsCount, int oldItemIndex, Pointer oldItems, int oldItemsCount, Pointer param) {
			NTypes.CallbackParam cbParam;
			ObjectArray oldNItemsArr = null;
			ObjectArray newNItemsArr = null;
			try {
				cbParam = (NTypes.CallbackParam) NTypes.getObjectFromPointer(param);
				// Wraps the native item buffers just long enough to copy them into Java arrays for
				// the read-only lists handed to the listener.
				newNItemsArr = new ObjectArray(newItems, newItemsCount, false, false);
				oldNItemsArr = new ObjectArray(oldItems, oldItemsCount, false, false);
				@SuppressWarnings({"rawtypes", "unchecked"})
				NCollectionChangeEvent collectionChangeEvent = new NCollectionChangeEvent(cbParam.getTarget(handle, NObject.class),
					NCollectionChangedAction.get(action), newItemIndex, new ArrayReadOnlyList(newNItemsArr.getObjectArray()),
					oldItemIndex, new ArrayReadOnlyList(oldNItemsArr.getObjectArray()));
				((NCollectionChangeListener)cbParam.getListener()).collectionChanged(collectionChangeEvent);
			} catch (final Throwable th) {
				return NResult.setLastError(th);
			} finally {
				// Nested finally blocks make sure the new-items array is still disposed when
				// disposing the old-items array throws. A return in any of these catches overrides
				// the earlier result with that error code.
				try {
					if (oldNItemsArr != null) {
						oldNItemsArr.dispose();
					}
				} catch (final Throwable th) {
					return NResult.setLastError(th);
				} finally {
					try {
						if (newNItemsArr != null) {
							newNItemsArr.dispose();
						}
					} catch (final Throwable th) {
						return NResult.setLastError(th);
					}
				}
			}
			return 0;
		}
	};

	static {
		// Binds every `native` method declared below to the core native library; this must run
		// before any of them is called.
		Native.register(NCollection.class, NCore.NATIVE_LIBRARY);

		// Registers how to obtain the native type, how to wrap a handle as NCollection (as a
		// non-owning wrapper) and the associated action enum.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NCollectionTypeOf(hType);
			}
		}, NCollection.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NCollection(handle, false);
			}
		}, NCollectionChangedAction.class);

		// Associates the listener interface with the shared callback so NTypes can create callback
		// handles for it.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NCollectionCollectionChangedCallbackTypeOf(hType);
			}
		}, NCollectionChangeListener.class, collectionChangedCallback);
	}

	/**
	 * JNA callback signature; parameter order must match the native declaration exactly, since JNA
	 * maps by position.
	 */
	interface NCollectionCollectionChangedCallback extends NCallback {
		int invoke(HNObject collection, int action, int newItemIndex, Pointer newItems, int newItemsCount, int oldItemIndex, Pointer oldItems, int oldItemsCount, Pointer param);
	}

	/**
	 * Incremented on each successful structural or value change made through this object;
	 * iterators and sublists compare it against their snapshot.
	 */
	private int modCount;

	private NCollection(HNObject handle, boolean handleOwner) {
		super(handle, handleOwner);
	}

	/**
	 * Calling this empty static method forces class initialization, which runs the static block
	 * above.
	 */
	static void ensureRegistered() {

	}

	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NCollectionTypeOf(phType));
		HNObject hType = phType.getValue();
		// Setting hType to null after a successful wrap hands ownership to the NType. The finally
		// block's unref is meant for the case where fromHandle throws.
		try {
			NType type = fromHandle(hType, true, true, NType.class);
			hType = null;
			return type;
		} finally {
			unref(hType);
		}
	}

	public static NType nCollectionCollectionChangedCallbackNativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NCollectionCollectionChangedCallbackTypeOf(phType));
		HNObject hType = phType.getValue();
		try {
			NType type = fromHandle(hType, true, true, NType.class);
			hType = null;
			return type;
		} finally {
			unref(hType);
		}
	}

	/**
	 * Must be called after each successful mutation so that outstanding iterators and sublists
	 * detect the change.
	 */
	private void touch() {
		modCount++;
	}

	@Override
	public void add(int index, Object item) {
		NValue nItem = NValue.fromObject(item); // note: NValue is required to get type of generic object
		try {
			// NResult.check runs before touch, so a failed native insert leaves modCount
			// unchanged.
			NResult.check(NCollectionInsertN(getHandle(), index, toHandle(nItem)));
			touch();
		} finally {
			if (nItem != null) {
				nItem.dispose();
			}
		}
	}

	@Override
	public boolean add(Object item) {
		// Succeeds when the native add reports an index other than -1.
		return addEx(item) != -1;
	}

	/**
	 * Accepts an arbitrary array object converted via NArray.fromArray, and returns the value the
	 * native call writes into the out parameter.
	 */
	public int addAll(Object items) {
		NArray nItems = NArray.fromArray(items);
		try {
			IntByReference pAddedItemsCount = new IntByReference();
			NResult.check(NCollectionAddItemRange(getHandle(), toHandle(nItems), pAddedItemsCount));
			return pAddedItemsCount.getValue();
		} finally {
			if (nItems != null) {
				nItems.dispose();
			}
		}
	}

	/**
	 * Passes the items as a native object array with an explicit length; the temporary array is
	 * always disposed in finally.
	 */
	public int addAll(Object[] items) {
		ObjectArray itemArr = new ObjectArray(items);
		try {
			IntByReference pAddedItemsCount = new IntByReference();
			NResult.check(NCollectionAddRangeN(getHandle(), itemArr, itemArr.length(), pAddedItemsCount));
			return pAddedItemsCount.getValue();
		} finally {
			itemArr.dispose();
		}
	}

	public void addAll(int index, Object items) {
		NArray nItems = NArray.fromArray(items);
		try {
			NResult.check(NCollectionInsertItemRange(getHandle(), index, toHandle(nItems)));
		} finally {
			if (nItems != null) {
				nItems.dispose();
			}
		}
	}

	public void addAll(int index, Object[] items) {
		ObjectArray itemArr = new ObjectArray(items);
		try {
			NResult.check(NCollectionInsertRangeN(getHandle(), index, itemArr, itemArr.length()));
		} finally {
			itemArr.dispose();
		}
	}

	@Override
	public boolean addAll(int index, Collection<? extends Object> c) {
		// Takes a snapshot of the collection first. The result only reflects whether there was
		// anything to insert, e.g. an empty collection returns false.
		Object[] arr = c.toArray();
		addAll(index, arr);
		return arr.length != 0;
	}

	@Override
	public boolean addAll(Collection<? extends Object> c) {
		return addAll(c.toArray()) != -1;
	}

	public final void addCollectionChangeListener(NCollectionChangeListener listener) {
		// A temporary callback handle binds this collection and the listener; it is freed right
		// after the native registration call returns.
		HNCallback hCallback = NTypes.createCallback(collectionChangedCallback, this, listener);
		try {
			NResult.check(NCollectionAddCollectionChanged(getHandle(), hCallback));
		} finally {
			NTypes.free(hCallback);
		}
	}

	/**
	 * Returns the index reported by native code. Only a result other than -1 counts as a
	 * modification and bumps modCount.
	 */
	public int addEx(Object item) {
		IntByReference index = new IntByReference();
		NValue nItem = NValue.fromObject(item); // note: NValue is required to get type of generic object
		try {
			NResult.check(NCollectionAddN(getHandle(), toHandle(nItem), index));
			int add = index.getValue();
			if (add != -1) {
				touch();
			}
			return add;
		} finally {
			if (nItem != null) {
				nItem.dispose();
			}
		}
	}

	@Override
	public void clear() {
		NResult.check(NCollectionClear(getHandle()));
		touch();
	}

	@Override
	public boolean contains(Object item) {
		BooleanByReference contains = new BooleanByReference();
		NValue nItem = NValue.fromObject(item); // note: NValue is required to get type of generic object
		try {
			// Membership is decided by the native side, using the NValue wrapper of the item.
			NResult.check(NCollectionContainsN(getHandle(), toHandle(nItem), contains));
			return contains.getValue();
		} finally {
			if (nItem != null) {
				nItem.dispose();
			}
		}
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		// Stops at the first missing element, so each call costs at most one native lookup per
		// element of c.
		for (Object o : c) {
			if (!contains(o)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only grows: if the current capacity is already at least the requested one, nothing is sent
	 * to native code.
	 */
	public final void ensureCapacity(int capacity) {
		IntByReference pVal = new IntByReference();
		NResult.check(NCollectionGetCapacity(getHandle(), pVal));
		if (pVal.getValue() < capacity) {
			NResult.check(NCollectionSetCapacity(getHandle(), capacity));
		}
	}

	@Override
	public Object get(int index) {
		HNObjectByReference phValue = new HNObjectByReference();
		// The native getter returns a handle whose ownership passes to the NValue created below.
		NResult.check(NCollectionGetN(getHandle(), index, phValue));
		HNObject hValue = phValue.getValue();
		try {
			// Once wrapped, hValue is cleared so the outer finally only unrefs when wrapping
			// fails; the inner finally disposes the wrapper after conversion to a plain Java
			// object.
			NValue value = fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				return NValue.toObject(value);
			} finally {
				if (value != null) {
					value.dispose();
				}
			}
		} finally {
			unref(hValue);
		}
	}

	@Override
	public int indexOf(Object item) {
		IntByReference index = new IntByReference();
		NValue nItem = NValue.fromObject(item); // note: NValue is required to get type of generic object
		try {
			NResult.check(NCollectionIndexOfN(getHandle(), toHandle(nItem), index));
			return index.getValue();
		} finally {
			if (nItem != null) {
				nItem.dispose();
			}
		}
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	public boolean isReadOnly() {
		BooleanByReference readOnly = new BooleanByReference();
		NResult.check(NCollectionIsReadOnly(getHandle(), readOnly));
		return readOnly.getValue();
	}

	@Override
	public Iterator<Object> iterator() {
		return new EntryListIterator(0);
	}

	@Override
	public int lastIndexOf(Object item) {
		// Walks backwards from the end. After previous() returns the element at index p,
		// nextIndex() equals p; e.g. with size 3 and a match at index 1, the loop reads indices 2
		// and 1 and returns 1.
		ListIterator<Object> it = new EntryListIterator(size());
		if (item == null) {
			while (it.hasPrevious()) {
				// Null is compared by identity because equals cannot be called on a null item.
				if (it.previous() == null) {
					return it.nextIndex();
				}
			}
		} else if (it.hasPrevious() == true) {
			while (it.hasPrevious()) {
				if (item.equals(it.previous())) {
					return it.nextIndex();
				}
			}
		}
		return -1;
	}

	@Override
	public ListIterator<Object> listIterator() {
		return new EntryListIterator(0);
	}

	@Override
	public ListIterator<Object> listIterator(int index) {
		return new EntryListIterator(index);
	}

	@Override
	public Object remove(int index) {
		// The old value is read before removal because afterwards the index refers to the
		// following element.
		Object val = get(index);
		NResult.check(NCollectionRemoveAt(getHandle(), index));
		touch();
		return val;
	}

	@Override
	public boolean remove(Object item) {
		return removeEx(item) != -1;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		// Removes through the iterator so its cached size and position stay consistent with each
		// native removal.
		Iterator<Object> it = iterator();
		boolean modified = false;
		while (it.hasNext()) {
			if (c.contains(it.next())) {
				it.remove();
				modified = true;
			}
		}
		return modified;
	}

	public final void removeCollectionChangeListener(NCollectionChangeListener listener) {
		// A fresh callback handle for the same collection and listener is built here to identify
		// the registration that should be removed.
		HNCallback hCallback = NTypes.createCallback(collectionChangedCallback, this, listener);
		try {
			NResult.check(NCollectionRemoveCollectionChanged(getHandle(), hCallback));
		} finally {
			NTypes.free(hCallback);
		}
	}

	/**
	 * Returns the index reported by native code for the removed item; -1 means nothing was removed
	 * and modCount is left as is.
	 */
	public int removeEx(Object item) {
		IntByReference index = new IntByReference();
		NValue nItem = NValue.fromObject(item); // note: NValue is required to get type of generic object
		try {
			NResult.check(NCollectionRemoveN(getHandle(), toHandle(nItem), index));
			int add = index.getValue();
			if (add != -1) {
				touch();
			}
			return add;
		} finally {
			if (nItem != null) {
				nItem.dispose();
			}
		}
	}

	/**
	 * Removes the half-open range [fromIndex, toIndex); e.g. fromIndex 2 and toIndex 5 send a
	 * count of 3 to native code.
	 */
	public void removeRange(int fromIndex, int toIndex) {
		if (fromIndex < 0) {
			throw new IllegalArgumentException("fromIndex is less than zero");
		}
		if (toIndex < 0) {
			throw new IllegalArgumentException("toIndex is less than zero");
		}
		if (toIndex > size()) {
			throw new IllegalArgumentException("toIndex is greater than size()");
		}
		if (fromIndex > toIndex) {
			throw new IllegalArgumentException("fromIndex is greater than toIndex");
		}

		int itemsCount = toIndex - fromIndex;
		NResult.check(NCollectionRemoveRange(getHandle(), fromIndex, itemsCount));
		// An empty range still makes the native call, but it does not count as a modification.
		if (itemsCount != 0) {
			touch();
		}
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		Iterator<Object> it = iterator();
		boolean modified = false;
		while (it.hasNext()) {
			// Keeps only the elements that c contains. Removing through the iterator keeps its
			// position correct after each deletion.
			if (c.contains(it.next()) == false) {
				it.remove();
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public Object set(int index, Object item) {
		// Captures the previous value first, because List.set must return it and the native setter
		// replaces it.
		Object val = get(index);
		NValue nItem = NValue.fromObject(item); // note: NValue is required to get type of generic object
		try {
			NResult.check(NCollectionSetN(getHandle(), index, toHandle(nItem)));
			touch();
		} finally {
			if (nItem != null) {
				nItem.dispose();
			}
		}
		return val;
	}

	@Override
	public int size() {
		IntByReference count = new IntByReference();
		NResult.check(NCollectionGetCount(getHandle(), count));
		return count.getValue();
	}

	@Override
	public List<Object> subList(int fromIndex, int toIndex) {
		if (fromIndex < 0) {
			throw new IllegalArgumentException("fromIndex is less than zero");
		}
		if (toIndex > size()) {
			throw new IllegalArgumentException("toIndex is greater than size");
		}
		if (fromIndex > toIndex) {
			throw new IllegalArgumentException("fromIndex is greater than toIndex");
		}
		return new EntrySubList(fromIndex, toIndex);
	}

	@Override
	public Object[] toArray() {
		PointerByReference pArr = new PointerByReference();
		IntByReference pCount = new IntByReference();
		// Native code returns a buffer and its length; ObjectArray takes them over and converts
		// the items to Java objects.
		NResult.check(NCollectionToArrayN(getHandle(), pArr, pCount));
		Pointer arr = pArr.getValue();
		int arrCount = pCount.getValue();
		try {
			ObjectArray objArr = new ObjectArray(arr, arrCount);
			// Clearing arr and arrCount after wrapping means unrefArray in finally only releases
			// the buffer if the ObjectArray constructor throws.
			arr = null;
			arrCount = 0;
			try {
				return objArr.getObjectArray();
			} finally {
				objArr.dispose();
			}
		} finally {
			unrefArray(arr, arrCount);
		}
	}

	@Override
	public <T> T[] toArray(T[] a) {
		Object[] r = toArray();
		// A too-short array is replaced by a new one of the same component type. Slots past the
		// copied elements are set to null.
		if (a.length < r.length) {
			@SuppressWarnings("unchecked")
			final T[] temp = (T[]) Array.newInstance(a.getClass().getComponentType(), r.length);
			a = temp;
		}
		for (int i = 0; i < r.length; i++) {
			@SuppressWarnings("unchecked")
			final T temp = (T) r[i];
			a[i] = temp;
		}
		for (int i = r.length; i < a.length; i++) {
			a[i] = null;
		}
		return a;
	}

	/**
	 * Returns the items as a single array object built from a native array handle, with the same
	 * ownership handoff as get.
	 */
	public Object toItemArray() {
		HNObjectByReference phValue = new HNObjectByReference();
		NResult.check(NCollectionToItemArray(getHandle(), phValue));
		HNObject hValue = phValue.getValue();
		try {
			NArray value = fromHandle(hValue, NArray.class);
			hValue = null;
			try {
				return NArray.toArray(value);
			} finally {
				if (value != null) {
					value.dispose();
				}
			}
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Shrinks capacity to the current count when it is larger; e.g. capacity 16 with 5 items sets
	 * capacity 5.
	 */
	public final void trimToSize() {
		IntByReference pVal = new IntByReference();
		NResult.check(NCollectionGetCapacity(getHandle(), pVal));
		int count = size();
		if (pVal.getValue() > count) {
			NResult.check(NCollectionSetCapacity(getHandle(), count));
		}
	}

	private static native int NCollectionAddCollectionChanged(HNObject collection, HNCallback callback);

	private static native int NCollectionAddItemRange(HNObject collection, HNObject items, IntByReference pIndex);

	private static native int NCollectionAddN(HNObject collection, HNObject item, IntByReference pIndex);

	private static native int NCollectionAddRangeN(HNObject collection, ObjectArray items, int count, IntByReference pIndex);

	private static native int NCollectionClear(HNObject collection);

	private static native int NCollectionCollectionChangedCallbackTypeOf(HNObjectByReference phType);

	private static native int NCollectionContainsN(HNObject collection, HNObject item, BooleanByReference pContains);

	private static native int NCollectionGetCapacity(HNObject collection, IntByReference pVal);

	private static native int NCollectionGetCount(HNObject collection, IntByReference pCount);

	private static native int NCollectionGetN(HNObject collection, int index, HNObjectByReference phValue);

	private static native int NCollectionIndexOfN(HNObject collection, HNObject item, IntByReference pIndex);

	private static native int NCollectionInsertItemRange(HNObject collection, int index, HNObject items);

	private static native int NCollectionInsertN(HNObject collection, int index, HNObject item);

	private static native int NCollectionInsertRangeN(HNObject collection, int index, ObjectArray items, int count);

	private static native int NCollectionIsReadOnly(HNObject collection, BooleanByReference pReadOnly);

	private static native int NCollectionRemoveAt(HNObject collection, int index);

	private static native int NCollectionRemoveCollectionChanged(HNObject collection, HNCallback callback);

	private static native int NCollectionRemoveN(HNObject collection, HNObject item, IntByReference pIndex);

	private static native int NCollectionRemoveRange(HNObject collection, int index, int count);

	private static native int NCollectionSetCapacity(HNObject collection, int val);

	private static native int NCollectionSetN(HNObject collection, int index, HNObject item);

	private static native int NCollectionToArrayN(HNObject collection, PointerByReference pArr, IntByReference pCount);

	private static native int NCollectionToItemArray(HNObject collection, HNObjectByReference phArray);

	private static native int NCollectionTypeOf(HNObjectByReference phType);

	/**
	 * Cursor over the parent collection that fetches each element with a native get at the current
	 * position. size is cached at creation and updated only by this iterator's own add and remove.
	 */
	private final class EntryListIterator implements ListIterator<Object> {

		private int position;
		/**
		 * Index of the element last returned by next or previous, or -1 after add or remove, which
		 * makes remove and set illegal until the cursor moves again.
		 */
		private int lastRet = -1;
		private int size = size();

		private int expectedModCount = modCount;

		public EntryListIterator(int position) {
			// The start position may equal size, which places the cursor after the last element.
			if (position < 0 || position > size) {
				throw new IndexOutOfBoundsException();
			}
			this.position = position;
		}

		@Override
		public void add(Object element) {
			checkForComodification();
			// At the end the item is appended; otherwise it is inserted before the element that
			// next() would return.
			if (position == size) {
				NCollection.this.add(element);
			} else {
				NCollection.this.add(position, element);
			}
			position++;
			lastRet = -1;
			size++;

			// Re-syncs with the parent's modCount, because the add above bumped it.
			expectedModCount = modCount;
		}

		final void checkForComodification() {
			if (modCount != expectedModCount) {
				throw new ConcurrentModificationException();
			}
		}

		@Override
		public boolean hasNext() {
			return position != size;
		}

		@Override
		public boolean hasPrevious() {
			return position != 0;
		}

		@Override
		public Object next() {
			checkForComodification();
			int i = position;
			if (i == size) {
				throw new NoSuchElementException();
			}
			Object val = NCollection.this.get(i);
			// Records the returned index and then advances, so lastRet == position - 1 after a
			// forward step.
			lastRet = position++;
			return val;
		}

		@Override
		public int nextIndex() {
			return position;
		}

		@Override
		public Object previous() {
			checkForComodification();
			int i = position;
			if (i == 0) {
				throw new NoSuchElementException();
			}
			Object val = NCollection.this.get(--i);
			// Moves back and records the same index, so lastRet == position after a backward step.
			lastRet = --position;
			return val;
		}

		@Override
		public int previousIndex() {
			return position - 1;
		}

		@Override
		public void remove() {
			if (lastRet == -1) {
				throw new IllegalStateException();
			}
			checkForComodification();

			NCollection.this.remove(lastRet);
			// After next() the removed element lies before the cursor, so position moves back;
			// after previous() the cursor already sits at the removed index, e.g. position 2 stays
			// 2.
			if (lastRet < position) {
				position--;
			}
			lastRet = -1;
			size--;

			expectedModCount = modCount;
		}

		@Override
		public void set(Object element) {
			if (lastRet == -1) {
				throw new IllegalStateException();
			}
			checkForComodification();

			NCollection.this.set(lastRet, element);

			expectedModCount = modCount;
		}
	}

	/**
	 * View over [offset, offset + size) of the parent. Each index is shifted by offset before
	 * delegating, and size and the modCount snapshot are tracked locally.
	 */
	private final class EntrySubList extends AbstractList<Object> {

		private final int offset;
		private int size;
		/**
		 * Shadows the parent's counter with this view's snapshot; it is refreshed after each
		 * change made through the view.
		 */
		private int modCount;

		EntrySubList(int offset, int toIndex) {
			this.offset = offset;
			this.size = toIndex - offset;
			// A sublist becomes unusable once the parent is modified by any other path.
			this.modCount = NCollection.this.modCount;
		}

		private void checkForComodification() {
			if (modCount != NCollection.this.modCount) {
				throw new ConcurrentModificationException();
			}
		}

		private void rangeCheck(int index) {
			if (index < 0 || index >= this.size) {
				throw new IndexOutOfBoundsException();
			}
		}

		private void rangeCheckForAdd(int index) {
			if (index < 0 || index > this.size) {
				throw new IndexOutOfBoundsException();
			}
		}

		@Override
		public void add(int index, Object element) {
			rangeCheckForAdd(index);
			checkForComodification();
			NCollection.this.add(index + offset, element);
			modCount = NCollection.this.modCount;
			size++;
		}

		@Override
		public boolean addAll(int index, Collection<? extends Object> c) {
			rangeCheckForAdd(index);
			// The size is read before delegating so the local size can be advanced by exactly the
			// number of inserted elements.
			int cSize = c.size();
			if (cSize == 0) {
				return false;
			}
			checkForComodification();
			NCollection.this.addAll(offset + index, c);
			modCount = NCollection.this.modCount;
			size += cSize;
			return true;
		}

		@Override
		public boolean addAll(Collection<? extends Object> c) {
			return addAll(size, c);
		}

		@Override
		public Object get(int index) {
			rangeCheck(index);
			checkForComodification();
			return NCollection.this.get(index + offset);
		}

		@Override
		public Iterator<Object> iterator() {
			return listIterator();
		}

		@Override
		public ListIterator<Object> listIterator(int index) {
			checkForComodification();
			rangeCheckForAdd(index);

			// Delegates to an iterator over the parent collection, shifted by the sublist offset
			return new ListIterator<Object>() {
				// Parent iterator positioned at the absolute index; e.g. offset 4 and index 0
				// start it at parent index 4.
				private final ListIterator<Object> i = NCollection.this.listIterator(index + offset);

				@Override
				public void add(Object e) {
					i.add(e);
					modCount = NCollection.this.modCount;
					size++;
				}

				@Override
				public boolean hasNext() {
					// Here size is the enclosing sublist's field, so iteration stops at the end of
					// the view rather than the parent.
					return nextIndex() < size;
				}

				@Override
				public boolean hasPrevious() {
					return previousIndex() >= 0;
				}

				@Override
				public Object next() {
					if (hasNext()) {
						return i.next();
					} else {
						throw new NoSuchElementException();
					}
				}

				@Override
				public int nextIndex() {
					// Converts the parent's absolute index back to a view index by subtracting
					// offset.
					return i.nextIndex() - offset;
				}

				@Override
				public Object previous() {
					if (hasPrevious()) {
						return i.previous();
					} else {
						throw new NoSuchElementException();
					}
				}

				@Override
				public int previousIndex() {
					return i.previousIndex() - offset;
				}

				@Override
				public void remove() {
					i.remove();
					// Parent iterator changes bump the parent's modCount, so the view re-syncs its
					// snapshot and adjusts its own size.
					modCount = NCollection.this.modCount;
					size--;
				}

				@Override
				public void set(Object e) {
					i.set(e);
					modCount = NCollection.this.modCount;
				}
			};
		}

		@Override
		public Object remove(int index) {
			rangeCheck(index);
			checkForComodification();
			Object result = NCollection.this.remove(index + offset);
			modCount = NCollection.this.modCount;
			size--;
			return result;
		}

		@Override
		public Object set(int index, Object element) {
			rangeCheck(index);
			checkForComodification();
			Object result = NCollection.this.set(index + offset, element);
			modCount = NCollection.this.modCount;
			return result;
		}

		@Override
		public int size() {
			checkForComodification();
			return this.size;
		}

		@Override
		public List<Object> subList(int fromIndex, int toIndex) {
			if (fromIndex < 0) {
				throw new IllegalArgumentException("fromIndex is less than zero");
			}
			if (toIndex > size) {
				throw new IllegalArgumentException("toIndex is greater than size");
			}
			if (fromIndex > toIndex) {
				throw new IllegalArgumentException("fromIndex is greater than toIndex");
			}
			// Offsets are made absolute in the parent: a view at offset 2 asked for subList(1, 3)
			// covers parent indices 3 to 5.
			return new EntrySubList(offset + fromIndex, offset + toIndex);
		}
	}

}
