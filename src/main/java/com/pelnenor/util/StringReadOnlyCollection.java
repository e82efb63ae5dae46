/*
 * Read-only counterpart of StringCollection: subclasses supply the native get, get-all and
 * get-all-out hooks. The final methods here wrap the returned buffers in StringArray, copy the
 * strings into Java arrays and free the native memory. getAllInternal chooses the native-allocated
 * buffer when supportsGetAllOut is true and a caller-sized array otherwise. The nested
 * TheItemsToArray turns a raw pointer and count into a string array and is reused by
 * StringCollection.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.StringArray;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public abstract class StringReadOnlyCollection extends NSimpleReadOnlyCollection<String> {

	protected StringReadOnlyCollection(NObject owner) {
		super(String.class, owner);
	}

	@Override
	protected final int getAllInternal(String[] items) {
		if (supportsGetAllOut()) {
			PointerByReference pBuffer = new PointerByReference();
			IntByReference size = new IntByReference();
			NResult.check(getAllOutNative(NObject.toHandle(owner), pBuffer, size));
			Pointer buffer = pBuffer.getValue();
			int Size = size.getValue();
			try {
				// Clearing the locals hands the buffer to stringArray; if the constructor throws,
				// the finally frees the original buffer and count.
				StringArray stringArray = new StringArray(buffer, Size, true, true);
				buffer = null;
				Size = 0;
				try {
					stringArray.getObjectArray(items, stringArray.length());
					return stringArray.length();
				} finally {
					stringArray.dispose();
				}
			} finally {
				NTypes.freeStringArray(buffer, Size);
			}
		} else {
			int len = items.length;
			StringArray stringArray = new StringArray(len);
			try {
				// Passes the caller's array length as the limit; the checked result is both the
				// copy count and the return value.
				int nr = getAllNative(NObject.toHandle(owner), stringArray, len);
				nr = NResult.check(nr);
				stringArray.getObjectArray(items, nr);
				return nr;
			} finally {
				stringArray.dispose();
			}
		}
	}

	protected abstract int getAllNative(HNObject handle, StringArray items, int count);

	@Override
	protected final String[] getAllOutInternal() {
		PointerByReference pBuffer = new PointerByReference();
		IntByReference size = new IntByReference();
		NResult.check(getAllOutNative(NObject.toHandle(owner), pBuffer, size));
		Pointer buffer = pBuffer.getValue();
		int Size = size.getValue();
		try {
			// Same hand-over as above: once the locals are cleared, the buffer is reached only
			// through stringArray.
			StringArray stringArray = new StringArray(buffer, Size, true, true);
			buffer = null;
			Size = 0;
			try {
				return stringArray.getObjectArray();
			} finally {
				stringArray.dispose();
			}
		} finally {
			NTypes.freeStringArray(buffer, Size);
		}
	}

	protected abstract int getAllOutNative(HNObject handle, PointerByReference pBuffer, IntByReference size);

	@Override
	protected final String getInternal(int index) {
		HNStringByReference pItem = new HNStringByReference();
		NResult.check(getNative(NObject.toHandle(owner), index, pItem));
		try {
			// The native string is freed in the finally whether or not conversion succeeds.
			return NTypes.toString(pItem.getValue());
		} finally {
			NTypes.free(pItem.getValue());
		}
	}

	@Override
	protected final NSimpleReadOnlyCollection.ItemsToArray getItemsToList() {
		return new TheItemsToArray();
	}

	/**
	 * Writes a native string handle for the item at index; getInternal frees it after conversion.
	 */
	protected abstract int getNative(HNObject handle, int index, HNStringByReference pItem);

	static final class TheItemsToArray implements NSimpleReadOnlyCollection.ItemsToArray {

		public TheItemsToArray() {
		}

		@Override
		public Object[] convert(Pointer capacity, int size) {
			// Builds a temporary view of size strings at the given address, copies them out and
			// disposes the view.
			StringArray stringArray = new StringArray(capacity, size, false, false);
			try {
				return stringArray.getObjectArray();
			} finally {
				stringArray.dispose();
			}
		}
	}
}
