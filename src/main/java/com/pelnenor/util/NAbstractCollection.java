/*
 * Implements java.util.List on top of a few abstract index-based hooks that subclasses bind to
 * their storage, and adds the public mutators, searching, array copies, sub-list views and list
 * iterators around them. Each successful mutation made through the public methods calls touch,
 * which increments a modification counter. Iterators and sub-lists record that counter and throw
 * ConcurrentModificationException when it changes behind them. Subclasses may override getModCount
 * and touch to share the counter with another collection. get, set and remove do no index checking
 * of their own, which leaves it to the hooks.
 */
package com.pelnenor.util;

import com.pelnenor.lang.NAbstractObjectPart;
import com.pelnenor.lang.NObject;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;

public abstract class NAbstractCollection<E> extends NAbstractObjectPart implements List<E> {

	/**
	 * Incremented by touch on every successful change; compared by iterators and sub-lists to
	 * detect outside modification.
	 */
	private int modCount;

	protected abstract E getInternal(int index);

	protected abstract void setInternal(int index, E value);

	protected abstract void addInternal(int index, E item);

	protected abstract int addInternal(E item);

	/**
	 * Default remove-by-value: finds the index with indexOf, then removes at that index; returns
	 * the index, or -1 when the item is absent.
	 */
	protected int removeInternal(E item) {
		int index = indexOf(item);
		if (index != -1) removeInternal(index);
		return index;
	}

	protected abstract void removeInternal(int index);

	protected abstract void clearInternal();

	protected abstract void removeRangeInternal(int index, int count);

	protected NAbstractCollection(NObject owner) {
		super(owner);
	}

	@Override
	public int indexOf(Object o) {
		ListIterator<E> listIter = listIterator();
		if (o == null) {
			while (listIter.hasNext()) {
				if (listIter.next() == null) {
					return listIter.previousIndex();
				}
			}
		} else {
			while (listIter.hasNext())
				if (o.equals(listIter.next())) {
					return listIter.previousIndex();
				}
		}
		return -1;
	}

	@Override
	public final boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public final Iterator<E> iterator() {
		return listIterator();
	}

	@Override
	public final int lastIndexOf(Object o) {
		// Starts past the last element and walks backward; nextIndex() right after previous() is
		// the matched position.
		ListIterator<E> listIter = listIterator(size());
		if (o == null) {
			while (listIter.hasPrevious()) {
				if (listIter.previous() == null) {
					return listIter.nextIndex();
				}
			}
		} else {
			while (listIter.hasPrevious()) {
				if (o.equals(listIter.previous())) {
					return listIter.nextIndex();
				}
			}
		}
		return -1;
	}

	@Override
	public final boolean remove(Object o) {
		return removeEx(o) != -1;
	}

	@SuppressWarnings("unchecked")
	public int removeEx(Object o) {
		int index = removeInternal((E) o);
		if (index != -1) touch();
		return index;
	}

	@Override
	public final ListIterator<E> listIterator() {
		return listIterator(0);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		// Removes through the iterator so that the iterator's expected counter follows each
		// removal and no ConcurrentModificationException is raised.
		Iterator<E> listIter = iterator();
		boolean changed = false;
		while (listIter.hasNext()) {
			if (!collection.contains(listIter.next())) {
				listIter.remove();
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public final E set(int index, E item) {
		// Reads the old value before overwriting it so it can be returned, as List.set requires.
		E oldValue = getInternal(index);
		setInternal(index, item);
		touch();
		return oldValue;
	}

	@Override
	public final void add(int index, E item) {
		addInternal(index, item);
		touch();
	}

	@Override
	public final E remove(int index) {
		E oldValue = getInternal(index);
		removeInternal(index);
		touch();
		return oldValue;
	}

	@Override
	public final void clear() {
		clearInternal();
		touch();
	}

	@Override
	public final boolean add(E item) {
		return addEx(item) != -1;
	}

	/**
	 * addInternal reports -1 when nothing was added; in that case touch is skipped and add returns
	 * false.
	 */
	public final int addEx(E item) {
		int index = addInternal(item);
		if (index != -1) touch();
		return index;
	}

	protected int getModCount() {
		return modCount;
	}

	protected void touch() {
		modCount++;
	}

	@Override
	public boolean contains(Object o) {
		return indexOf(o) != -1;
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		for (Object o : collection) {
			if (!contains(o)) return false;
		}
		return true;
	}

	@Override
	public final E get(int index) {
		return getInternal(index);
	}

	/**
	 * Declared here so that subclasses that are also Sets do not inherit two unrelated defaults.
	 */
	@Override
	public Spliterator<E> spliterator() {
		return Spliterators.spliterator(this, Spliterator.ORDERED);
	}

	@Override
	public final ListIterator<E> listIterator(int index) {
		return new EntryListIterator(index);
	}

	@Override
	public Object[] toArray() {
		// Copies element by element through get, so each element is read with one getInternal
		// call.
		int size = size();
		Object[] res = new Object[size];
		for (int i = 0; i < size; i++) {
			res[i] = get(i);
		}
		return res;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T[] toArray(T[] a) {
		// Reuses the caller's array when it is large enough and sets every slot past size to null.
		int size = size();
		T[] retValue;
		if (a.length >= size) {
			retValue = a;
		} else {
			retValue = (T[]) Array.newInstance(a.getClass().getComponentType(), size);
		}
		for (int i = 0; i < size; i++) {
			retValue[i] = (T) get(i);
		}
		for (int i = size; i < a.length; i++) {
			retValue[i] = null;
		}
		return retValue;
	}

	@Override
	public boolean addAll(Collection<? extends E> collection) {
		boolean modified = false;
		for (E e : collection) {
			if (add(e)) modified = true;
		}
		return modified;
	}

	private void rangeCheckForAdd(int index) {
		if (index < 0 || index > size()) throw new IndexOutOfBoundsException();
	}

	/**
	 * Inserts at an advancing index so the order is kept; index 2 with [x, y] puts x at 2 and y at
	 * 3. Returns true whenever the collection is not empty.
	 */
	@Override
	public boolean addAll(int index, Collection<? extends E> collection) {
		rangeCheckForAdd(index);
		boolean modified = false;
		for (E e : collection) {
			add(index, e);
			index++;
			modified = true;
		}
		return modified;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		Iterator<E> listIter = iterator();
		boolean changed = false;
		while (listIter.hasNext()) {
			if (collection.contains(listIter.next())) {
				listIter.remove();
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public final List<E> subList(int fromIndex, int toIndex) {
		if (fromIndex < 0) throw new IllegalArgumentException("fromIndex is less than zero");
		if (toIndex > size()) throw new IllegalArgumentException("toIndex is greater than size");
		if (fromIndex > toIndex) throw new IllegalArgumentException("fromIndex is greater than toIndex");
		return new EntrySubList(fromIndex, toIndex);
	}

	/**
	 * removeRangeInternal is called even for an empty range, but touch runs only when count is
	 * nonzero.
	 */
	public final void removeRange(int fromIndex, int toIndex) {
		if (fromIndex < 0) throw new IllegalArgumentException("fromIndex is less than zero");
		if (toIndex < 0) throw new IllegalArgumentException("toIndex is less than zero");
		if (toIndex > size()) throw new IllegalArgumentException("toIndex is greater than size()");
		if (fromIndex > toIndex) throw new IllegalArgumentException("fromIndex is greater than toIndex");
		int count = toIndex - fromIndex;
		removeRangeInternal(fromIndex, count);
		if (count != 0) touch();
	}

	/**
	 * Live view over the parent range from offset to offset + size. It keeps its own size and a
	 * snapshot of the parent counter; after each write made through the view the snapshot is
	 * refreshed, so only changes made outside the view invalidate it.
	 */
	private final class EntrySubList extends AbstractList<E> {
		private final int offset;
		private int size;
		private int modCount;

		EntrySubList(int fromIndex, int toIndex) {
			this.offset = fromIndex;
			this.size = toIndex - fromIndex;
			this.modCount = getModCount();
		}

		private void checkForComodification() {
			if (modCount != getModCount()) throw new ConcurrentModificationException();

		}

		private void rangeCheck(int index) {
			if (index < 0 || index >= size) throw new IndexOutOfBoundsException();
		}

		private void rangeCheckForAdd(int index) {
			if (index < 0 || index > size) throw new IndexOutOfBoundsException();
		}

		@Override
		public void add(int index, E e) {
			rangeCheckForAdd(index);
			checkForComodification();
			// Indexes in the view are shifted by offset to address the parent.
			NAbstractCollection.this.add(index + offset, e);
			this.modCount = getModCount();
			size++;
		}

		@Override
		public boolean addAll(int index, Collection<? extends E> collection) {
			rangeCheckForAdd(index);
			int cSize = collection.size();
			// An empty collection returns before the comodification check, and the parent is left
			// untouched.
			if (cSize == 0) return false;
			checkForComodification();
			NAbstractCollection.this.addAll(offset + index, collection);
			this.modCount = getModCount();
			size += cSize;
			return true;
		}

		@Override
		public boolean addAll(Collection<? extends E> collection) {
			return addAll(size, collection);
		}

		@Override
		public E get(int index) {
			rangeCheck(index);
			checkForComodification();
			return NAbstractCollection.this.get(index + offset);
		}

		@Override
		public Iterator<E> iterator() {
			return listIterator();
		}

		@Override
		public ListIterator<E> listIterator(final int index) {
			checkForComodification();
			rangeCheckForAdd(index);

			return new ListIterator<E>() {
				private final ListIterator<E> iterator = NAbstractCollection.this.listIterator(index + offset);

				@Override
				public void add(E e) {
					iterator.add(e);
					// Refers to the enclosing view's modCount and size, so edits made through the
					// iterator keep the view valid.
					modCount = getModCount();
					size++;
				}

				@Override
				public boolean hasNext() {
					return nextIndex() < size;
				}

				@Override
				public boolean hasPrevious() {
					return previousIndex() >= 0;
				}

				@Override
				public E next() {
					if (hasNext()) return iterator.next();
					else {
						throw new NoSuchElementException();
					}
				}

				@Override
				public int nextIndex() {
					return iterator.nextIndex() - offset;
				}

				@Override
				public E previous() {
					if (hasPrevious()) return iterator.previous();
					else {
						throw new NoSuchElementException();
					}
				}

				@Override
				public int previousIndex() {
					return iterator.previousIndex() - offset;
				}

				@Override
				public void remove() {
					iterator.remove();
					modCount = getModCount();
					size--;
				}

				@Override
				public void set(E e) {
					iterator.set(e);
					modCount = getModCount();
				}
			};
		}

		@Override
		public E remove(int index) {
			rangeCheck(index);
			checkForComodification();
			E result = NAbstractCollection.this.remove(index + offset);
			this.modCount = getModCount();
			size--;
			return result;
		}

		@Override
		public E set(int index, E e) {
			rangeCheck(index);
			checkForComodification();
			E result = NAbstractCollection.this.set(index + offset, e);
			this.modCount = getModCount();
			return result;
		}

		@Override
		public int size() {
			checkForComodification();
			return size;
		}

		@Override
		public List<E> subList(int fromIndex, int toIndex) {
			if (fromIndex < 0) throw new IllegalArgumentException("fromIndex is less than zero");
			if (toIndex > size) throw new IllegalArgumentException("toIndex is greater than size");
			if (fromIndex > toIndex) throw new IllegalArgumentException("fromIndex is greater than toIndex");
			return new EntrySubList(fromIndex + offset, toIndex + offset);
		}
	}

	/**
	 * Cursor over the parent. position is the index next() will return, and lastRet is the index
	 * last returned, reset to -1 after add or remove. size is cached when the iterator is created
	 * and kept up to date by the iterator's own add and remove.
	 */
	private final class EntryListIterator implements ListIterator<E> {
		private int size = size();
		private int position;
		private int lastRet;
		private int expectedModCount = getModCount();

		public EntryListIterator(int idx) {
			if (idx < 0 || idx > size) throw new IndexOutOfBoundsException();
			position = idx;
		}

		@Override
		public void add(E e) {
			checkForComodification();
			// At the end it appends through add(e); anywhere else it inserts at position.
			if (position == size) {
				NAbstractCollection.this.add(e);
			} else {
				NAbstractCollection.this.add(position, e);
			}
			position += 1;
			lastRet = -1;
			size++;
			// Takes the new counter after its own change so the next call does not see it as an
			// outside modification.
			expectedModCount = getModCount();
		}

		final void checkForComodification() {
			if (getModCount() != expectedModCount) throw new ConcurrentModificationException();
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
		public E next() {
			checkForComodification();
			if (position == size) throw new NoSuchElementException();
			E result = NAbstractCollection.this.get(position);
			lastRet = position++;
			return result;
		}

		@Override
		public int nextIndex() {
			return position;
		}

		@Override
		public E previous() {
			checkForComodification();
			if (position == 0) throw new NoSuchElementException();
			E result = NAbstractCollection.this.get(--position);
			lastRet = position;
			return result;
		}

		@Override
		public int previousIndex() {
			return position - 1;
		}

		@Override
		public void remove() {
			if (lastRet == -1) throw new IllegalStateException();
			checkForComodification();
			NAbstractCollection.this.remove(lastRet);
			// After next(), lastRet is below position, so the cursor steps back; after previous(),
			// the two are equal and the cursor stays.
			if (lastRet < position) position--;
			lastRet = -1;
			size--;
			expectedModCount = getModCount();
		}

		@Override
		public void set(E e) {
			if (lastRet == -1) throw new IllegalStateException();
			checkForComodification();
			NAbstractCollection.this.set(lastRet, e);
			expectedModCount = getModCount();
		}
	}
}
