/*
 * Adds two natives that a subclass of NSimpleReadOnlyCollection must supply for object items. One
 * reads a single item by index into a handle reference. The other returns all items at once
 * through a pointer and a count.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NObject;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Read-only collection of object handles: reads one item by index or all items at once.
 */
public abstract class NAbstractObjectReadOnlyCollection<E> extends NSimpleReadOnlyCollection<E> {

	protected NAbstractObjectReadOnlyCollection(Class<E> cls, NObject owner) {
		super(cls, owner);
	}

	protected abstract int getNative(HNObject handle, int index, HNObjectByReference item);

	protected abstract int getAllOutNative(HNObject handle, PointerByReference items, IntByReference count);
}
