/*
 * Presents a native collection of arrays as a read-only List<Object[]> and adds methods that
 * change the elements inside one item. The list index picks an item, and elementIndex picks a
 * position inside that item's array. Every native call returns a status that NResult.check turns
 * into an exception. The native call happens before any Java-side wrapper is disposed, and
 * disposal sits in a finally block so it also runs when the check throws. Standard List mutators
 * are not supported; item contents are changed only through the *Element methods.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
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
import com.pelnenor.lang.NValue;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Each list entry is the whole array of one item, rebuilt from native memory on every get, so
 * changing a returned Object[] does not change the collection.
 */
public final class NArrayCollection extends NObjectPart implements List<Object[]> {

	static {
		Native.register(NArrayCollection.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return NArrayCollectionTypeOf(pType);
			}
		}, NArrayCollection.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject pObject) {
				// Handles reached through the type map are wrapped with claimHandle false.
				return new NArrayCollection(pObject, false);
			}
		});
	}

	private NArrayCollection(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	private static native int NArrayCollectionAddItemRange(HNObject handle, int index, HNObject items, IntByReference pNewItemIndex);
	private static native int NArrayCollectionAddN(HNObject handle, int index, HNObject value, IntByReference pNewElementIndex);
	private static native int NArrayCollectionAddRangeN(HNObject handle, int index, ObjectArray values, int count, IntByReference pNewItemIndex);
	private static native int NArrayCollectionClear(HNObject handle, int itemIndex);
	private static native int NArrayCollectionContainsN(HNObject handle, int index, HNObject value, BooleanByReference pContains);
	private static native int NArrayCollectionGetBaseCount(HNObject handle, IntByReference pCount);
	private static native int NArrayCollectionGetCount(HNObject handle, int index, IntByReference pCount);
	private static native int NArrayCollectionGetN(HNObject handle, int index, int elementIndex, HNObjectByReference pElement);
	private static native int NArrayCollectionIndexOfN(HNObject handle, int index, HNObject value, IntByReference pElementIndex);
	private static native int NArrayCollectionInsertItemRange(HNObject handle, int index, int itemIndex, HNObject item);
	private static native int NArrayCollectionInsertN(HNObject handle, int index, int elementIndex, HNObject item);
	private static native int NArrayCollectionInsertRangeN(HNObject handle, int index, int elementIndex, ObjectArray item, int count);
	private static native int NArrayCollectionIsReadOnly(HNObject handle, BooleanByReference pValue);
	private static native int NArrayCollectionRemoveAt(HNObject handle, int itemIndex, int elementIndex);
	private static native int NArrayCollectionRemoveN(HNObject handle, int itemIndex, HNObject element, IntByReference pElementIndex);
	private static native int NArrayCollectionRemoveRange(HNObject handle, int itemIndex, int index, int count);
	private static native int NArrayCollectionSetN(HNObject handle, int itemIndex, int elementIndex, HNObject item);
	private static native int NArrayCollectionToArrayN(HNObject handle, int index, PointerByReference items, IntByReference pCount);
	private static native int NArrayCollectionToItemArray(HNObject handle, int index, HNObjectByReference pValue);
	private static native int NArrayCollectionTypeOf(HNObjectByReference pType);

	/**
	 * Looks up the native type descriptor and wraps it as an NType that takes ownership of the
	 * handle.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference pType = new HNObjectByReference();
		NResult.check(NArrayCollectionTypeOf(pType));
		HNObject hType = pType.getValue();
		try {
			NType $return = NObject.fromHandle(hType, true, true, NType.class);
			// Clearing hType after a successful wrap hands the reference to the NType, so the
			// finally block releases it only if fromHandle threw.
			hType = null;
			return $return;
		} finally {
			NObject.unref(hType);
		}
	}

	// No-op hook called after the collection is modified.
	@SuppressWarnings(value = "UnusedDeclaration")
	private void touch() {
	}

	@Override
	public void add(int index, Object[] element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean add(Object[] e) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(int index, Collection<? extends Object[]> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(Collection<? extends Object[]> c) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Converts a Java array into one native NArray and passes it to the native call along with the
	 * item index. Returns the index the native side reports, and always disposes the temporary
	 * wrapper.
	 */
	public int addAllElements(int index, Object array) {
		NArray valueArray = NArray.fromArray(array);
		try {
			IntByReference pNewElementIndex = new IntByReference();
			NResult.check(NArrayCollectionAddItemRange(getHandle(), index, toHandle(valueArray), pNewElementIndex));
			return pNewElementIndex.getValue();
		} finally {
			if (valueArray != null) {
				valueArray.dispose();
			}
		}
	}

	/**
	 * Copies the values into an ObjectArray, passes its length as the count, and returns the index
	 * reported by the native call.
	 */
	public int addAllElements(int index, Object[] values) {
		ObjectArray valuesArray = new ObjectArray(values);
		try {
			IntByReference pNewItemIndex = new IntByReference();
			NResult.check(NArrayCollectionAddRangeN(getHandle(), index, valuesArray, valuesArray.length(), pNewItemIndex));
			return pNewItemIndex.getValue();
		} finally {
			valuesArray.dispose();
		}
	}

	/**
	 * Inserts the converted array at elementIndex inside the item at index; elements at and after
	 * that position are expected to move up.
	 */
	public void addAllElements(int index, int elementIndex, Object array) {
		NArray valueArray = NArray.fromArray(array);
		try {
			NResult.check(NArrayCollectionInsertItemRange(getHandle(), index, elementIndex, toHandle(valueArray)));
		} finally {
			if (valueArray != null) {
				valueArray.dispose();
			}
		}
	}

	/**
	 * ObjectArray form of the insert above; the array is disposed even when the status check
	 * throws.
	 */
	public void addAllElements(int index, int elementIndex, Object[] values) {
		ObjectArray array = new ObjectArray(values);
		try {
			NResult.check(NArrayCollectionInsertRangeN(getHandle(), index, elementIndex, array, array.length()));
		} finally {
			array.dispose();
		}
	}

	/**
	 * Reports a change whenever the collection was non-empty, because the insert returns nothing
	 * to compare. An empty collection still makes the native call with a count of zero.
	 */
	public boolean addAllElements(int index, int elementIndex, Collection<? extends Object> collection) {
		Object[] values = collection.toArray();
		addAllElements(index, elementIndex, values);
		return values.length != 0;
	}

	public boolean addAllElements(int index, Collection<? extends Object> collection) {
		Object[] values = collection.toArray();
		// True unless the native side reports -1 as the new index.
		return addAllElements(index, values) != -1;
	}

	/**
	 * Wraps the element as an NValue, adds it to the item at index, and returns the new position.
	 * The hook fires only when that position is not -1.
	 */
	public int addElement(int index, Object element) {
		IntByReference pNewElementIndex = new IntByReference();
		NValue value = NValue.fromObject(element);
		try {
			NResult.check(NArrayCollectionAddN(getHandle(), index, toHandle(value), pNewElementIndex));
			int $return = pNewElementIndex.getValue();
			if ($return != -1) {
				touch();
			}
			return $return;
		} finally {
			if (value != null) {
				value.dispose();
			}
		}
	}

	/**
	 * Inserts one element at elementIndex. The NValue wrapper is freed after the native call,
	 * whether it succeeded or not.
	 */
	public void addElement(int index, int elementIndex, Object element) {
		NValue value = NValue.fromObject(element);
		try {
			NResult.check(NArrayCollectionInsertN(getHandle(), index, elementIndex, toHandle(value)));
			touch();
		} finally {
			if (value != null) {
				value.dispose();
			}
		}
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Empties the elements of the item at index; the item itself stays counted by size().
	 */
	public void clearElement(int index) {
		NResult.check(NArrayCollectionClear(getHandle(), index));
		touch();
	}

	@Override
	public boolean contains(Object o) {
		return false;
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return false;
	}

	/**
	 * Compares on the native side, using an NValue built from the Java element.
	 */
	public boolean containsElement(int index, Object element) {
		BooleanByReference pIsContains = new BooleanByReference();
		NValue elementValue = NValue.fromObject(element);
		try {
			NResult.check(NArrayCollectionContainsN(getHandle(), index, toHandle(elementValue), pIsContains));
			return pIsContains.getValue();
		} finally {
			if (elementValue != null) {
				elementValue.dispose();
			}
		}
	}

	@Override
	public Object[] get(int index) {
		return toElementArray(index);
	}

	/**
	 * Fetches one element as a native handle, wraps it as an NValue, converts it to a plain Java
	 * object and then disposes the wrapper.
	 */
	public Object getElement(int index, int elementIndex) {
		HNObjectByReference pValue = new HNObjectByReference();
		NResult.check(NArrayCollectionGetN(getHandle(), index, elementIndex, pValue));
		HNObject $return = pValue.getValue();
		try {
			NObject result = fromHandle($return, NValue.class);
			// From here on the NValue owns the handle, so the outer unref only acts if fromHandle
			// failed.
			$return = null;
			try {
				return NValue.toObject((NValue) result);
			} finally {
				if (result != null) {
					NValue value = (NValue) result;
					value.dispose();
				}
			}
		} finally {
			unref($return);
		}
	}

	@Override
	public int indexOf(Object o) {
		return -1;
	}

	/**
	 * Returns the position the native side reports for the element inside item index.
	 */
	public int indexOfElement(int index, Object element) {
		IntByReference pElementIndex = new IntByReference();
		NValue elementValue = NValue.fromObject(element);
		try {
			NResult.check(NArrayCollectionIndexOfN(getHandle(), index, toHandle(elementValue), pElementIndex));
			return pElementIndex.getValue();
		} finally {
			if (elementValue != null) {
				elementValue.dispose();
			}
		}
	}

	/**
	 * Counts items, not elements; an entry whose array is empty still counts.
	 */
	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * Reads the read-only flag from the native object.
	 */
	public boolean isReadOnly() {
		BooleanByReference pValue = new BooleanByReference();
		NResult.check(NArrayCollectionIsReadOnly(getHandle(), pValue));
		return pValue.getValue();
	}

	@Override
	public Iterator<Object[]> iterator() { return listIterator(); }

	@Override
	public int lastIndexOf(Object o) {
		return -1;
	}

	@Override
	public ListIterator<Object[]> listIterator() {
		return new EntryListIterator(0);
	}

	@Override
	public ListIterator<Object[]> listIterator(int index) {
		return new EntryListIterator(index);
	}

	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object[] remove(int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Removes the first match the native side finds, returning its former position. The hook fires
	 * only when the position is not -1.
	 */
	public int removeElement(int index, Object element) {
		IntByReference pElementIndex = new IntByReference();
		NValue elementValue = NValue.fromObject(element);
		try {
			NResult.check(NArrayCollectionRemoveN(getHandle(), index, toHandle(elementValue), pElementIndex));
			int $return = pElementIndex.getValue();
			if ($return != -1) {
				touch();
			}
			return $return;
		} finally {
			if (elementValue != null) {
				elementValue.dispose();
			}

		}
	}

	/**
	 * Reads the element before removing it; after RemoveAt the position would hold a different
	 * element or nothing.
	 */
	public Object removeElement(int index, int elementIndex) {
		Object $return = getElement(index, elementIndex);
		NResult.check(NArrayCollectionRemoveAt(getHandle(), index, elementIndex));
		touch();
		return $return;
	}

	/**
	 * Removes elements fromIndex (inclusive) up to toIndex (exclusive) in one item. The bounds are
	 * checked against that item's own size, and IllegalArgumentException is thrown rather than
	 * IndexOutOfBoundsException.
	 */
	public void removeElementRange(int index, int fromIndex, int toIndex) {
		if (fromIndex < 0) {
			throw new IllegalArgumentException("fromIndex is less than zero");
		}
		if (toIndex < 0) {
			throw new IllegalArgumentException("toIndex is less than zero");
		}
		if (toIndex > size(index)) {
			throw new IllegalArgumentException("toIndex is greater than size()");
		}
		if (fromIndex > toIndex) {
			throw new IllegalArgumentException("fromIndex is greater than toIndex");
		}
		// For fromIndex 2 and toIndex 5 the count is 3, so elements 2, 3 and 4 go. Equal bounds
		// give 0, which still reaches the native call but skips the hook.
		int count = toIndex - fromIndex;
		NResult.check(NArrayCollectionRemoveRange(getHandle(), index, fromIndex, count));
		if (count != 0) {
			touch();
		}
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object[] set(int index, Object[] element) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Captures the current element first so it can be returned as the replaced value, then writes
	 * the new one.
	 */
	public Object setElement(int index, int elementIndex, Object element) {
		Object $return = getElement(index, elementIndex);
		NValue elementObject = NValue.fromObject(element);
		try {
			NResult.check(NArrayCollectionSetN(getHandle(), index, elementIndex, toHandle(elementObject)));
			touch();
		} finally {
			if (elementObject != null) {
				elementObject.dispose();
			}
		}

		return $return;
	}

	@Override
	public int size() {
		IntByReference pCount = new IntByReference();
		NResult.check(NArrayCollectionGetBaseCount(getHandle(), pCount));
		return pCount.getValue();
	}

	/**
	 * Number of elements in the single item at index.
	 */
	public int size(int index) {
		IntByReference pCount = new IntByReference();
		NResult.check(NArrayCollectionGetCount(getHandle(), index, pCount));
		return pCount.getValue();
	}

	/**
	 * Checks bounds against the current item count and returns a view that reads through to this
	 * collection by offset. For subList(2, 5), view index 0 maps to item 2.
	 */
	@Override
	public List<Object[]> subList(int fromIndex, int toIndex) {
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

	/**
	 * Each slot holds the Object[] of one item, fetched one native call per item.
	 */
	@Override
	public Object[] toArray() {
		int size = size();
		Object[] $return = new Object[size];

		for (int index = 0; index < size; index++) {
			$return[index] = get(index);
		}
		return $return;
	}

	/**
	 * Reuses the caller's array when it is large enough and sets every slot past the last item to
	 * null. Otherwise it allocates a new array with the same component type and exactly size
	 * slots.
	 */
	@Override
	public <T> T[] toArray(T[] a) {
		int size = size();
		T[] $return;
		if (a.length >= size) {
			$return = a;
		} else {
			$return = (T[]) Array.newInstance(a.getClass().getComponentType(), size);
		}

		for (int i = 0; i < size; i++) {
			$return[i] = (T) toElementArray(i);
		}

		for (int i = size; i < a.length; i++) {
			$return[i] = null;
		}
		return $return;
	}

	/**
	 * The native call returns a pointer and a count. ObjectArray takes over that memory and
	 * converts it to Java objects.
	 */
	public Object[] toElementArray(int index) {
		PointerByReference pItems = new PointerByReference();
		IntByReference pCount = new IntByReference();
		NResult.check(NArrayCollectionToArrayN(getHandle(), index, pItems, pCount));
		Pointer result = pItems.getValue();
		int count = pCount.getValue();
		try {
			ObjectArray array = new ObjectArray(result, count);
			// Once ObjectArray owns the memory, result and count are cleared so the outer
			// unrefArray frees nothing. If the ObjectArray constructor throws, the raw array is
			// still released there.
			result = null;
			count = 0;
			try {
				return array.getObjectArray();
			} finally {
				array.dispose();
			}
		} finally {
			unrefArray(result, count);
		}
	}

	/**
	 * Copies one item's elements into the given array, or into a new one of the same component
	 * type when it is too short. Any trailing slots are set to null.
	 */
	public <T> T[] toElementArray(int index, T[] array) {
		Object[] result = toElementArray(index);
		if (array.length < result.length) {
			array = (T[]) Array.newInstance(array.getClass().getComponentType(), result.length);
		}
		for (int i = 0; i < result.length; i++) {
			array[i] = (T) result[i];
		}

		for (int i = result.length; i < array.length; i++) {
			array[i] = null;
		}

		return array;
	}

	/**
	 * Returns the item as one native array converted by NArray.toArray, rather than as an Object[]
	 * of separate elements. The handle ownership pattern is the same as in getElement.
	 */
	public Object toElementItemArray(int index) {
		HNObjectByReference pValue = new HNObjectByReference();
		NResult.check(NArrayCollectionToItemArray(getHandle(), index, pValue));
		HNObject $return = pValue.getValue();
		try {
			NArray result = fromHandle($return, NArray.class);
			$return = null;
			try {
				return NArray.toArray(result);
			} finally {
				if (result != null) {
					result.dispose();
				}
			}
		} finally {
			unref($return);
		}
	}

	/**
	 * A cursor between items. size is read once when the iterator is created, so items added or
	 * removed later are not seen and get may then fail.
	 */
	private final class EntryListIterator implements ListIterator<Object[]> {

		private int position;
		/**
		 * A field initializer runs before the constructor body, so the bounds check below already
		 * sees this value.
		 */
		private int size = size();

		public EntryListIterator(int index) {
			// index may equal size, which starts the cursor after the last item.
			if (index < 0 || index > size) {
				throw new IndexOutOfBoundsException();
			}
			position = index;
		}

		@Override
		public void add(Object[] element) {
			throw new UnsupportedOperationException();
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
		public Object[] next() {
			if (position == size)
				throw new NoSuchElementException();
			// get is called before position moves, so a failing native read leaves the cursor
			// where it was.
			Object[] next = get(position);
			position++;
			return next;
		}

		@Override
		public int nextIndex() {
			return position;
		}

		@Override
		public Object[] previous() {
			if (position == 0)
				throw new NoSuchElementException();
			Object[] next = get(position - 1);
			position--;
			return next;
		}

		@Override
		public int previousIndex() {
			// Gives -1 at the start, as ListIterator requires.
			return position - 1;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void set(Object[] element) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * A window [offset, offset + size) onto the parent's items. size is fixed at creation and
	 * nothing is copied.
	 */
	private final class EntrySubList extends AbstractList<Object[]> {

		private final int offset;
		private int size;

		EntrySubList(int fromIndex, int toIndex) {
			offset = fromIndex;
			size = toIndex - fromIndex;
		}

		private void rangeCheck(int index) {
			// Valid indexes for get are 0 to size - 1.
			if (index < 0 || index >= size) {
				throw new IndexOutOfBoundsException();
			}
		}

		private void rangeCheckForAdd(int index) {
			// Iterator start positions may also equal size, which means the end of the window.
			if (index < 0 || index > size) {
				throw new IndexOutOfBoundsException();
			}
		}

		@Override
		public void add(int index, Object[] element) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean addAll(int index, Collection<? extends Object[]> c) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean addAll(Collection<? extends Object[]> c) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object[] get(int index) {
			rangeCheck(index);
			// Shifts into parent coordinates; with offset 2, index 1 reads parent item 3.
			return NArrayCollection.this.get(index + offset);
		}

		@Override
		public Iterator<Object[]> iterator() {
			return listIterator();
		}

		@Override
		public ListIterator<Object[]> listIterator(final int index) {
			rangeCheckForAdd(index);
			return new ListIterator<Object[]>() {

				// Starts the parent iterator at the same position shifted by offset, and converts
				// its indexes back to window coordinates.
				final ListIterator<Object[]> delegate = NArrayCollection.this.listIterator(index + offset);
				@Override
				public void add(Object[] element) { throw new UnsupportedOperationException(); }
				@Override
				public boolean hasNext() { return nextIndex() < size; }
				// Stops at the window start; previousIndex becomes -1 once the parent cursor
				// reaches offset.
				@Override
				public boolean hasPrevious() { return previousIndex() >= 0; }
				@Override
				public Object[] next() {
					if (hasNext()) {
						return delegate.next();
					} else {
						throw new NoSuchElementException();
					}
				}
				@Override
				public int nextIndex() { return delegate.nextIndex() - offset; }
				@Override
				public Object[] previous() {
					if (hasPrevious()) {
						return delegate.previous();
					} else {
						throw new NoSuchElementException();
					}
				}
				@Override
				public int previousIndex() { return delegate.previousIndex() - offset; }
				@Override
				public void remove() { throw new UnsupportedOperationException(); }
				@Override
				public void set(Object[] element) { throw new UnsupportedOperationException(); }
			};
		}

		@Override
		public Object[] remove(int index) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object[] set(int index, Object[] element) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int size() {
			return size;
		}

		/**
		 * Nested views add this view's offset. For example, subList(1, 3) on a view with offset 2
		 * covers parent items 3 and 4.
		 */
		@Override
		public List<Object[]> subList(int fromIndex, int toIndex) {
			if (fromIndex < 0) { throw new IllegalArgumentException("fromIndex is less than zero"); }
			if (toIndex > size) { throw new IllegalArgumentException("toIndex is greater than size"); }
			if (fromIndex > toIndex) { throw new IllegalArgumentException("fromIndex is greater than toIndex"); }
			return new EntrySubList(fromIndex + offset, toIndex + offset);
		}
	}

}
