/*
 * Adapts a native string collection to Java strings. Each item sent to native code is wrapped in
 * an NStringWrapper whose handle is passed to a subclass-supplied native hook and disposed right
 * after. Each string read back is converted with NTypes and its native handle is freed. The
 * abstract methods are the hooks a concrete subclass binds to its native functions, and the final
 * methods around them check every result with NResult. Bulk reads use a native-allocated
 * StringArray when supportsGetAllOut is true and a caller-sized one otherwise; raw-buffer
 * conversion is shared with StringReadOnlyCollection.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.StringArray;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public abstract class StringCollection extends NSimpleCollection<String> {

	protected StringCollection(NObject owner) {
		super(String.class, owner);
	}

	@Override
	protected final void addInternal(int index, String item) {
		// Starts null so the finally can tell whether the wrapper was created.
		NStringWrapper nItem = null;
		try {
			nItem = new NStringWrapper(item);
			int nr = addNative(NObject.toHandle(owner), index, nItem.getHandle());
			NResult.check(nr);
		} finally {
			if (nItem != null) {
				nItem.dispose();
				nItem = null;
			}
		}
	}

	/**
	 * Hook for insertion at a position; it returns a native result code for NResult.check.
	 */
	protected abstract int addNative(HNObject handle, int index, HNString hItem);

	@Override
	protected final void addPlainInternal(String item) {
		NStringWrapper nItem = null;
		try {
			nItem = new NStringWrapper(item);
			// The two-argument hook appends without a position.
			int nr = addNative(NObject.toHandle(owner), nItem.getHandle());
			NResult.check(nr);
		} finally {
			if (nItem != null) {
				nItem.dispose();
				nItem = null;
			}
		}
	}

	/**
	 * Hook for appending without a position.
	 */
	protected abstract int addNative(HNObject handle, HNString hItem);

	@Override
	protected final int addWithOutIndexInternal(String item) {
		IntByReference pIndex = new IntByReference();
		NStringWrapper nItem = null;
		try {
			nItem = new NStringWrapper(item);
			int nr = addWithOutIndexNative(NObject.toHandle(owner), nItem.getHandle(), pIndex);
			NResult.check(nr);
			// The slot the native side assigned to the new string.
			return pIndex.getValue();
		} finally {
			if (nItem != null) {
				nItem.dispose();
				nItem = null;
			}
		}
	}

	/**
	 * Hook that appends and writes the new item's index into pIndex.
	 */
	protected abstract int addWithOutIndexNative(HNObject handle, HNString hItem, IntByReference pIndex);

	@Override
	protected final int getAllInternal(String[] items) {
		if (supportsGetAllOut()) {
			PointerByReference pBuffer = new PointerByReference();
			IntByReference size = new IntByReference();
			NResult.check(getAllOutNative(NObject.toHandle(owner), pBuffer, size));
			Pointer buffer = pBuffer.getValue();
			int Size = size.getValue();
			try {
				// Out path: stringArray takes the native buffer and the locals are cleared.
				// freeStringArray in the finally is then aimed at the original buffer only when
				// the wrapper constructor threw.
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
				// Fallback: native code fills up to len entries, and the checked result is the
				// number copied and returned.
				int nr = getAllNative(NObject.toHandle(owner), stringArray, len);
				nr = NResult.check(nr);
				stringArray.getObjectArray(items, nr);
				return nr;
			} finally {
				stringArray.dispose();
			}
		}
	}

	/**
	 * Fills at most count entries of items and returns how many were written, or a failing result
	 * code.
	 */
	protected abstract int getAllNative(HNObject handle, StringArray items, int count);

	@Override
	protected final String[] getAllOutInternal() {
		PointerByReference pBuffer = new PointerByReference();
		IntByReference size = new IntByReference();
		NResult.check(getAllOutNative(NObject.toHandle(owner), pBuffer, size));
		Pointer buffer = pBuffer.getValue();
		int Size = size.getValue();
		try {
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

	/**
	 * Allocates a buffer holding all items, reporting it through pBuffer and its count through
	 * size.
	 */
	protected abstract int getAllOutNative(HNObject handle, PointerByReference pBuffer, IntByReference size);

	@Override
	protected final String getInternal(int index) {
		HNStringByReference pItem = new HNStringByReference();
		NResult.check(getNative(NObject.toHandle(owner), index, pItem));
		try {
			// The returned handle is read twice; the finally frees it even when conversion throws.
			return NTypes.toString(pItem.getValue());
		} finally {
			NTypes.free(pItem.getValue());
		}
	}

	@Override
	protected final NSimpleReadOnlyCollection.ItemsToArray getItemsToList() {
		// Shares the read-only class's converter for raw string buffers.
		return new StringReadOnlyCollection.TheItemsToArray();
	}

	/**
	 * Hook that writes a native string handle for the item at index, which the caller frees.
	 */
	protected abstract int getNative(HNObject handle, int index, HNStringByReference pItem);

	@Override
	protected final int removeWithOutIndexInternal(String item) {
		IntByReference pIndex = new IntByReference();
		NStringWrapper nItem = null;
		try {
			nItem = new NStringWrapper(item);
			int nr = removeWithOutIndexNative(NObject.toHandle(owner), nItem.getHandle(), pIndex);
			NResult.check(nr);
			// The index the native side reports for the removed string.
			return pIndex.getValue();
		} finally {
			if (nItem != null) {
				nItem.dispose();
				nItem = null;
			}
		}
	}

	/**
	 * Hook that removes the string and reports its index through pIndex.
	 */
	protected abstract int removeWithOutIndexNative(HNObject handle, HNString hItem, IntByReference pIndex);

	@Override
	protected final void setInternal(int index, String item) {
		NStringWrapper nItem = null;
		try {
			nItem = new NStringWrapper(item);
			int nr = setNative(NObject.toHandle(owner), index, nItem.getHandle());
			NResult.check(nr);
		} finally {
			if (nItem != null) {
				nItem.dispose();
				nItem = null;
			}
		}
	}

	/**
	 * Hook that replaces the string at index.
	 */
	protected abstract int setNative(HNObject handle, int index, HNString hItem);
}
