/*
 * Read-only counterpart of ArrayCollection, turning native arrays held by an owner object into
 * Java arrays. A bulk read either takes a natively allocated array and releases it, or fills a
 * buffer sized by the caller. Single items are fetched as handles, wrapped in NArray, converted
 * and disposed. TheItemsToArray is the converter shared with ArrayCollection.
 */
package com.pelnenor.util;

import com.pelnenor.jna.ArrayArray;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NArray;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/** Helper class for read only collections of arrays */
public abstract class ArrayReadOnlyCollection extends NAbstractObjectReadOnlyCollection<Object> {

	protected ArrayReadOnlyCollection(NObject owner) {
		super(Object.class, owner);
	}

	@Override
	protected final int getAllInternal(Object[] items) {
		// The out path lets the native side choose the count, and the buffer path caps it at
		// items.length and uses the count NResult.check returns.
		if (supportsGetAllOut()) {
			PointerByReference pArray = new PointerByReference();
			IntByReference ppArraySize = new IntByReference();
			NResult.check(getAllOutNative(NObject.toHandle(this.owner), pArray, ppArraySize));
			Pointer ppArray = pArray.getValue();
			int pArraySize = ppArraySize.getValue();
			try {
				ArrayArray array = new ArrayArray(ppArray, pArraySize, true, true);
				ppArray = null;
				pArraySize = 0;
				try {
					array.getObjectArray(items, array.length());
					return array.length();
				} finally {
					array.dispose();
				}
			} finally {
				NObject.unrefArray(ppArray, pArraySize);
			}
		} else {
			// The buffer is disposed in finally, so it is released even when the native fill or
			// the copy throws.
			ArrayArray array = new ArrayArray(items.length);
			try {
				int length = NResult.check(getAllNative(NObject.toHandle(owner), array, items.length));
				array.getObjectArray(items, length);
				return length;
			} finally {
				array.dispose();
			}
		}

	}

	protected abstract int getAllNative(HNObject handle, ArrayArray array, int arrayLength);

	@Override
	protected final Object[] getAllOutInternal() {
		PointerByReference pArray = new PointerByReference();
		IntByReference ppArraySize = new IntByReference();
		NResult.check(getAllOutNative(NObject.toHandle(this.owner), pArray, ppArraySize));
		Pointer ppArray = pArray.getValue();
		int pArraySize = ppArraySize.getValue();
		try {
			ArrayArray array = new ArrayArray(ppArray, pArraySize, true, true);
			// The ArrayArray now holds the native array, so the cleared locals keep the finally
			// block from releasing it a second time.
			ppArray = null;
			pArraySize = 0;
			try {
				return array.getObjectArray();
			} finally {
				array.dispose();
			}
		} finally {
			NObject.unrefArray(ppArray, pArraySize);
		}
	}

	@Override
	protected final Object getInternal(int index) {
		HNObjectByReference pValue = new HNObjectByReference();
		NResult.check(getNative(NObject.toHandle(owner), index, pValue));
		HNObject value = pValue.getValue();
		try {
			// The wrapper takes over the handle, and clearing value limits the finally block's
			// unref to the case where fromHandle throws.
			NArray ppValue = NObject.fromHandle(value, true, false, NArray.class);
			value = null;
			try {
				return NArray.toArray(ppValue);
			} finally {
				if (ppValue != null) {
					ppValue.dispose();
				}
			}
		} finally {
			NObject.unref(value);
		}
	}

	@Override
	protected final NSimpleReadOnlyCollection.ItemsToArray getItemsToList() {
		return new TheItemsToArray();
	}

	/**
	 * Converts a pointer block supplied by the collection base into a Java Object array.
	 */
	static final class TheItemsToArray implements NSimpleReadOnlyCollection.ItemsToArray {

		public TheItemsToArray() {
		}

		@Override
		public Object[] convert(Pointer ptr, int size) {
			// Unlike the getAll paths, this ArrayArray is built with both flags false over a
			// pointer the caller supplies, and it is disposed right after the copy.
			ArrayArray array = new ArrayArray(ptr, size, false, false);
			try {
				return array.getObjectArray();
			} finally {
				array.dispose();
			}
		}
	}

}
