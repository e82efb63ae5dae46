/*
 * Read-only counterpart of ObjectCollection: it reads a native collection's items one at a time or
 * all at once and turns each native value handle into a Java object through NValue. getAllInternal
 * picks between a native-allocated buffer and a caller-sized array depending on supportsGetAllOut.
 * getAllOutInternal always takes the native-allocated buffer. The nested TheItemsToArray converts
 * a raw pointer and count into an Object array and is also used by ObjectCollection.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NValue;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public abstract class ObjectReadOnlyCollection extends NAbstractObjectReadOnlyCollection<Object> {

	protected ObjectReadOnlyCollection(NObject owner) {
		super(Object.class, owner);
	}

	@Override
	protected final int getAllInternal(Object[] items) {
		if (supportsGetAllOut()) {
			PointerByReference pCapacity = new PointerByReference();
			IntByReference size = new IntByReference();
			NResult.check(getAllOutNative(NObject.toHandle(owner), pCapacity, size));
			Pointer capacity = pCapacity.getValue();
			int Size = size.getValue();
			try {
				// The cleared locals hand the buffer over to objectArray; if this constructor
				// throws, the finally below unrefs the original pointer and count instead.
				ObjectArray objectArray = new ObjectArray(capacity, Size, true, true);
				capacity = null;
				Size = 0;
				try {
					objectArray.getObjectArray(items, objectArray.length());
					return objectArray.length();
				} finally {
					objectArray.dispose();
				}
			} finally {
				NObject.unrefArray(capacity, Size);
			}
		} else {
			int len = items.length;
			ObjectArray objectArray = new ObjectArray(len);
			try {
				// The native call fills at most len slots; its checked result is the count copied
				// into items and returned.
				int nr = getAllNative(NObject.toHandle(owner), objectArray, len);
				nr = NResult.check(nr);
				objectArray.getObjectArray(items, nr);
				return nr;
			} finally {
				objectArray.dispose();
			}
		}
	}

	protected abstract int getAllNative(HNObject handle, ObjectArray items, int count);

	@Override
	protected final Object[] getAllOutInternal() {
		PointerByReference pBuffer = new PointerByReference();
		IntByReference size = new IntByReference();
		NResult.check(getAllOutNative(NObject.toHandle(owner), pBuffer, size));
		Pointer buffer = pBuffer.getValue();
		int Size = size.getValue();
		try {
			ObjectArray objectArray = new ObjectArray(buffer, Size, true, true);
			// After the hand-over, the buffer is reached only through objectArray, which the inner
			// finally disposes.
			buffer = null;
			Size = 0;
			try {
				return objectArray.getObjectArray();
			} finally {
				objectArray.dispose();
			}
		} finally {
			NObject.unrefArray(buffer, Size);
		}
	}

	@Override
	protected final Object getInternal(int index) {
		Object res = null;
		HNObjectByReference pItem = new HNObjectByReference();
		NResult.check(getNative(NObject.toHandle(owner), index, pItem));
		HNObject hItem = pItem.getValue();
		try {
			NValue nValue = NObject.fromHandle(hItem, true, false, NValue.class);
			// hItem is cleared once nValue holds it, so the outer finally does not unref a handle
			// that nValue's dispose already covers.
			hItem = null;
			try {
				res = NValue.toObject(nValue);
				return res;
			} finally {
				if (nValue != null) {
					nValue.dispose();
					nValue = null;
				}
			}
		} finally {
			NObject.unref(hItem);
		}
	}

	@Override
	protected final NSimpleReadOnlyCollection.ItemsToArray getItemsToList() {
		return new TheItemsToArray();
	}

	static final class TheItemsToArray implements NSimpleReadOnlyCollection.ItemsToArray {

		public TheItemsToArray() {
		}

		@Override
		public Object[] convert(Pointer capacity, int size) {
			// Builds a temporary view over size items at the given address, copies them out as an
			// Object array and disposes the view.
			ObjectArray objectArray = new ObjectArray(capacity, size, false, false);
			try {
				return objectArray.getObjectArray();
			} finally {
				objectArray.dispose();
			}
		}
	}
}
