/*
 * Exposes a collection whose items are themselves arrays: the item at a base index is read as one
 * whole E[], and the element methods take that base index to read, add, remove, search and resize
 * the elements inside one item. Each element method is built on abstract native and internal
 * hooks. Subclasses turn on faster native paths by overriding the supports flags; otherwise the
 * shared code falls back to loops over single elements. The modification counter and size() both
 * come from the base collection, so a change to the elements and a change to the base collection
 * invalidate the same iterators. Every native status code is passed to NResult.check.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.ptr.IntByReference;

import java.lang.reflect.Array;

public abstract class NAbstractArrayCollection<E, EBase> extends NAbstractReadOnlyCollection<E[]> {

	/**
	 * Component type used with Array.newInstance to build the typed E[] that toElementArray
	 * returns when no native get-all-out path exists.
	 */
	protected final Class<E> cls;
	/**
	 * Supplies size(), getModCount() and touch() for this view, so both collections share one
	 * modification counter.
	 */
	private final NAbstractCollection<EBase> baseCollection;
	
	protected NAbstractArrayCollection(Class<E> cls, NObject owner, NAbstractCollection<EBase> baseCollection) {
		super(owner);
		if (cls == null) throw new NullPointerException("cls");
		this.cls = cls;
		this.baseCollection = baseCollection;
	}

	protected abstract int addWithOutIndexInternal(int baseIndex, E item);

	protected abstract void addPlainInternal(int baseIndex, E item);

	protected abstract int removeWithOutIndexInternal(int baseIndex, E item);

	protected abstract int clearNative(HNObject handle, int baseIndex);

	protected abstract int removeNative(HNObject handle, int baseIndex, int index);

	protected abstract E getInternal(int baseIndex, int index);

	protected abstract void setInternal(int baseIndex, int index, E item);

	protected abstract void addInternal(int baseIndex, int index, E element);

	protected abstract int setCapacityNative(HNObject handle, int baseIndex, int capacity);

	protected abstract int getCapacityNative(HNObject handle, int baseIndex, IntByReference capacity);

	protected abstract int removeRangeNative(HNObject handle, int baseIndex, int index, int count);

	protected abstract int sizeNative(HNObject handle, int baseIndex, IntByReference size);

	protected abstract int getAllInternal(int baseIndex, E[] value);

	protected abstract E[] getAllOutInternal(int baseIndex);

	/**
	 * Reads the element count of one item through the sizeNative out parameter.
	 */
	public final int elementSize(int baseIndex) {
		IntByReference size = new IntByReference();
		NResult.check(sizeNative(NObject.toHandle(owner), baseIndex, size));
		return size.getValue();
	}

	/**
	 * Removes elements fromIndex (inclusive) up to toIndex (exclusive) of the item at baseIndex;
	 * toIndex is checked against that item's element count, not against size().
	 */
	public final void removeElementRange(int baseIndex, int fromIndex, int toIndex) {
		if (fromIndex < 0) throw new IllegalArgumentException("fromIndex is less than zero");
		if (toIndex < 0) throw new IllegalArgumentException("toIndex is less than zero");
		if (toIndex > elementSize(baseIndex)) throw new IllegalArgumentException("toIndex is greater than elementSize(baseIndex)");
		if (fromIndex > toIndex) throw new IllegalArgumentException("fromIndex is greater than toIndex");
		int itemsToRemove = toIndex - fromIndex;
		if (supportsRemoveRange()) {
			NResult.check(removeRangeNative(NObject.toHandle(owner), baseIndex, fromIndex, itemsToRemove));
		} else if (fromIndex == 0 && itemsToRemove == elementSize(baseIndex)) {
			clearElement(baseIndex);
			return;
		} else if (itemsToRemove == 1) {
			removeElement(baseIndex, fromIndex);
			return;
		}
		else {
			HNObject subHandle = NObject.toHandle(owner);
			// Removes from the top index down so the indices still to be removed do not shift; for
			// example, fromIndex 2 and toIndex 5 removes 4, then 3, then 2.
			for (int i = toIndex - 1; i >= fromIndex; i--) {
				NResult.check(removeNative(subHandle, baseIndex, i));
			}
		}
		touch();
	}

	public final void clearElement(int baseIndex) {
		NResult.check(clearNative(NObject.toHandle(owner), baseIndex));
		touch();
	}

	public boolean containsElement(int baseIndex, E element) {
		return indexOfElement(baseIndex, element) != -1;
	}

	public final int indexOf(Object o) {
		return -1;
	}

	public final E getElement(int baseIndex, int index) {
		return getInternal(baseIndex, index);
	}

	public final void setElement(int baseIndex, int index, E element) {
		setInternal(baseIndex, index, element);
		touch();
	}

	/**
	 * Returns the index the element was stored at. Without native add-without-index, that index is
	 * the element count taken before appending, so an item with 3 elements reports 3. touch is
	 * skipped when the hook reports -1.
	 */
	public final int addElement(int baseIndex, E element) {
		int ret;
		if (supportsAddWithOutIndex()) {
			ret = addWithOutIndexInternal(baseIndex, element);
		} else {
			ret = elementSize(baseIndex);
			addPlainInternal(baseIndex, element);
		}
		if (ret != -1) touch();
		return ret;
	}

	public final void addElement(int baseIndex, int index, E element) {
		addInternal(baseIndex, index, element);
		touch();
	}

	/**
	 * Matches with item.equals, so a null item is never found and the result is -1.
	 */
	public int indexOfElement(int baseIndex, E item) {
		if (item != null) {
			int size = elementSize(baseIndex);
			for (int i = 0; i < size; i++) {
				if (item.equals(getElement(baseIndex, i))) return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the removed index or -1. Without native remove-by-value it finds the index first,
	 * then removes by index, which calls touch itself.
	 */
	public final int removeElement(int baseIndex, E item) {
		int ret;
		if (!supportsEquality()) throw new UnsupportedOperationException();
		if (!supportsRemoveByValue()) {
			ret = indexOfElement(baseIndex, item);
			if (ret != -1) removeElement(baseIndex, ret);
		} else {
			ret = removeWithOutIndexInternal(baseIndex, item);
			if (ret != -1) touch();
		}
		return ret;
	}

	/**
	 * The element is fetched before the native removal so it can still be returned.
	 */
	public final E removeElement(int baseIndex, int index) {
		E retVal = getInternal(baseIndex, index);
		NResult.check(removeNative(NObject.toHandle(owner), baseIndex, index));
		touch();
		return retVal;
	}

	/**
	 * Only grows the capacity: the native set is called only when the current capacity is below
	 * the request.
	 */
	public final void ensureCapacity(int baseIndex, int capacity) {
		IntByReference value = new IntByReference();
		NResult.check(getCapacityNative(NObject.toHandle(owner), baseIndex, value));
		if (value.getValue() < capacity) NResult.check(setCapacityNative(NObject.toHandle(owner), baseIndex, capacity));
	}

	/**
	 * Shrinks the capacity to the current element count, and only when the capacity is larger.
	 */
	public final void trimToSize(int baseIndex) {
		IntByReference value = new IntByReference();
		NResult.check(getCapacityNative(NObject.toHandle(owner), baseIndex, value));
		int size = elementSize(baseIndex);
		if (value.getValue() > size) NResult.check(setCapacityNative(NObject.toHandle(owner), baseIndex, size));
	}

	public final E[] toElementArray(int baseIndex) {
		if (supportsGetAllOut()) {
			return getAllOutInternal(baseIndex);
		} else {
			@SuppressWarnings("unchecked")
			E[] array = (E[]) Array.newInstance(cls, elementSize(baseIndex));
			return toElementArray(baseIndex, array);
		}
	}

	/**
	 * Fills the caller's array, or a new one of the same component type when it is too short. With
	 * a bulk read, getAllInternal's return value replaces size, and every slot from size onward is
	 * set to null.
	 */
	@SuppressWarnings("unchecked")
	public final <T> T[] toElementArray(int baseIndex, T[] array) {
		int size = elementSize(baseIndex);
		if (array.length < size) array = (T[]) Array.newInstance(array.getClass().getComponentType(), size);
		if (supportsGetAll() || supportsGetAllOut()) {
			// The size check skips the native bulk call for an empty item.
			if (size > 0) size = getAllInternal(baseIndex, (E[]) (Object[]) array);
		} else {
			for (int i = 0; i < size; i++) {
				array[i] = (T) getInternal(baseIndex, i);
			}
		}
		for (int i = size; i < array.length; i++) {
			array[i] = null;
		}
		return array;
	}

	@Override
	protected final E[] getInternal(int index) {
		return toElementArray(index);
	}

	@Override
	protected final int getModCount() {
		return baseCollection.getModCount();
	}

	@Override
	protected final void touch() {
		baseCollection.touch();
	}

	@Override
	public final int size() {
		return baseCollection.size();
	}

	protected boolean supportsEquality() {
		return true;
	}

	protected boolean supportsGetAll() {
		return false;
	}

	protected boolean supportsRemoveByValue() {
		return false;
	}

	protected boolean supportsGetAllOut() {
		return false;
	}

	protected boolean supportsAddWithOutIndex() {
		return false;
	}

	protected boolean supportsRemoveRange() {
		return false;
	}
}
