/*
 * Base for collections whose items are native object handles, declaring native hooks for get, set,
 * insert at an index, append and remove by value with an index out parameter, and a bulk read.
 * Plain append throws UnsupportedOperationException, while supportsAddWithOutIndex is overridden
 * to return true.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NObject;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public abstract class NAbstractObjectCollection<E> extends NSimpleCollection<E> {

	protected NAbstractObjectCollection(Class<E> type, NObject owner) {
		super(type, owner);
	}

	protected abstract int getNative(HNObject handle, int index, HNObjectByReference item);

	protected abstract int setNative(HNObject handle, int index, HNObject value);

	protected abstract int addNative(HNObject handle, int index, HNObject item);

	protected abstract int addWithOutIndexNative(HNObject handle, HNObject item, IntByReference index);

	protected abstract int removeWithOutIndexNative(HNObject handle, HNObject item, IntByReference index);

	protected abstract int getAllOutNative(HNObject handle, PointerByReference value, IntByReference count);

	@Override
	protected void addPlainInternal(E item) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected boolean supportsAddWithOutIndex() {
		return true;
	}
}
