/*
 * Adapts a native collection of values to Java objects. Each written item is wrapped into a
 * temporary NValue whose handle is passed to the native add, set or remove call, and the wrapper
 * is then disposed. Each read item comes back as a native value handle that is wrapped and
 * converted with NValue.toObject. Reading all items uses either a native-allocated buffer, when
 * supportsGetAllOut is true, or a caller-sized array filled by getAllNative. Conversion of raw
 * item buffers is shared with ObjectReadOnlyCollection through its TheItemsToArray.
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

public abstract class ObjectCollection extends NAbstractObjectCollection<Object> {

	protected ObjectCollection(NObject owner) {
		super(Object.class, owner);
	}

	@Override
	protected final void addInternal(int index, Object item) {
		int nr;
		// The wrapper is made before the try, so if fromObject throws there is nothing to dispose.
		NValue nValue = NValue.fromObject(item);
		try {
			// index selects the insertion position in the native collection.
			nr = addNative(NObject.toHandle(owner), index, NObject.toHandle(nValue));
			NResult.check(nr);
		} finally {
			if (nValue != null) {
				nValue.dispose();
				nValue = null;
			}
		}
	}

	@Override
	protected final int addWithOutIndexInternal(Object item) {
		int nr;
		NValue nValue = NValue.fromObject(item);
		try {
			IntByReference pIndex = new IntByReference();
			nr = addWithOutIndexNative(NObject.toHandle(owner), NObject.toHandle(nValue), pIndex);
			NResult.check(nr);
			// The native call reports where the item landed through pIndex.
			return pIndex.getValue();
		} finally {
			if (nValue != null) {
				nValue.dispose();
				nValue = null;
			}
		}
	}

	@Override
	protected final int getAllInternal(Object[] items) {
		if (supportsGetAllOut()) {
			// Out path: the native side allocates the buffer and reports its element count in
			// size.
			PointerByReference pCapacity = new PointerByReference();
			IntByReference size = new IntByReference();
			NResult.check(getAllOutNative(NObject.toHandle(owner), pCapacity, size));
			Pointer capacity = pCapacity.getValue();
			int Size = size.getValue();
			try {
				// Once objectArray holds the buffer, the locals are cleared so the outer finally
				// no longer points at it. If this constructor throws, the finally still sees the
				// original pointer and count and unrefs them.
				ObjectArray objectArray = new ObjectArray(capacity, Size, true, true);
				capacity = null;
				Size = 0;
				try {
					// Copies the returned items into the caller's array.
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
			// Fallback path: a native array of the caller's length is filled by getAllNative,
			// which is given that length as its limit.
			ObjectArray objectArray = new ObjectArray(len);
			try {
				int nr = getAllNative(NObject.toHandle(owner), objectArray, len);
				// The checked result is used as the number of items written, which is how many are
				// copied and returned.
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
			// After wrapping, the handle belongs to nValue, which is disposed below. Clearing the
			// local keeps the outer finally from unrefing it again, while a throw from fromHandle
			// leaves it set for release.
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
		// Reuses the read-only collection's converter, so raw item buffers become Object arrays
		// the same way in both classes.
		return new ObjectReadOnlyCollection.TheItemsToArray();
	}

	@Override
	protected final int removeWithOutIndexInternal(Object item) {
		int nr;
		NValue nValue = NValue.fromObject(item);
		try {
			IntByReference pIndex = new IntByReference();
			nr = removeWithOutIndexNative(NObject.toHandle(owner), NObject.toHandle(nValue), pIndex);
			NResult.check(nr);
			// Returns the index the native side reports for the removed item.
			return pIndex.getValue();
		} finally {
			if (nValue != null) {
				nValue.dispose();
				nValue = null;
			}
		}
	}

	@Override
	protected final void setInternal(int index, Object item) {
		int nr;
		NValue nValue = NValue.fromObject(item);
		try {
			nr = setNative(NObject.toHandle(owner), index, NObject.toHandle(nValue));
			NResult.check(nr);
		} finally {
			if (nValue != null) {
				nValue.dispose();
				nValue = null;
			}
		}
	}
}
