/*
 * Wraps an array as a fixed-size list without copying it, so later writes to the array show
 * through; AbstractList supplies everything else, and its mutators throw.
 */
package com.pelnenor.util;

import java.util.AbstractList;

/**
 * Read-only list over an array, without copying it.
 */
public final class ArrayReadOnlyList<E> extends AbstractList<E> {

	private final E[] items;

	public ArrayReadOnlyList(E[] items) {
		if (items == null) {
			throw new NullPointerException("items");
		}
		this.items = items;
	}

	@Override
	public E get(int index) {
		return items[index];
	}

	@Override
	public int size() {
		return items.length;
	}
}
