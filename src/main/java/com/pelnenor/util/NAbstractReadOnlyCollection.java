/*
 * Implements java.util.List on top of two operations a subclass supplies, getInternal and size,
 * which may read from the owner on every call. An anonymous AbstractList over the same two
 * operations provides iteration, index search, sub-lists and arrays. Every mutator is final and
 * throws. Subclasses record their own changes through touch and read them back with getModCount.
 */
package com.pelnenor.util;

import com.pelnenor.lang.NAbstractObjectPart;
import com.pelnenor.lang.NObject;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Spliterator;
import java.util.Spliterators;

/**
 * Read-only list view onto a part of an owner object. Reads go through getInternal; every mutator
 * throws UnsupportedOperationException.
 */
public abstract class NAbstractReadOnlyCollection<E> extends NAbstractObjectPart implements List<E> {

	/**
	 * Starts at 0 and is advanced only by touch; nothing here reads it except getModCount.
	 */
	private int modCount;

	/**
	 * Iteration, search and sub-lists are delegated to this view over getInternal and size.
	 */
	private final List<E> view = new AbstractList<E>() {

		@Override
		public E get(int index) {
			return getInternal(index);
		}

		@Override
		public int size() {
			return NAbstractReadOnlyCollection.this.size();
		}
	};

	protected NAbstractReadOnlyCollection(NObject owner) {
		super(owner);
	}

	protected abstract E getInternal(int index);

	protected int getModCount() {
		return modCount;
	}

	protected void touch() {
		modCount++;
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
	public final boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public boolean contains(Object o) {
		// True when view.indexOf finds a match; that search uses equals and accepts a null
		// argument.
		return indexOf(o) != -1;
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		// Stops at the first element not found; an empty c gives true.
		for (Object o : c) {
			if (!contains(o)) return false;
		}
		return true;
	}

	@Override
	public int indexOf(Object o) {
		// AbstractList searches by calling getInternal from index 0 upward, so one lookup costs up
		// to size() reads.
		return view.indexOf(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		return view.lastIndexOf(o);
	}

	/**
	 * The view's iterators check AbstractList's own modification count, which nothing here
	 * changes, so touch does not make them fail fast.
	 */
	@Override
	public final Iterator<E> iterator() {
		return view.iterator();
	}

	@Override
	public final ListIterator<E> listIterator() {
		return view.listIterator();
	}

	@Override
	public final ListIterator<E> listIterator(int index) {
		return view.listIterator(index);
	}

	@Override
	public final List<E> subList(int fromIndex, int toIndex) {
		// The sub-list is backed by the view, so it reads live through getInternal instead of
		// holding a copy.
		return view.subList(fromIndex, toIndex);
	}

	@Override
	public Object[] toArray() {
		// AbstractCollection sizes the array from size() and fills it through the view's iterator.
		return view.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return view.toArray(a);
	}

	/**
	 * Final so that no subclass can make the list writable through these methods.
	 */
	@Override
	public final boolean add(E e) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void add(int index, E element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final boolean addAll(Collection<? extends E> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final boolean addAll(int index, Collection<? extends E> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final E set(int index, E element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final E remove(int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void clear() {
		throw new UnsupportedOperationException();
	}
}
