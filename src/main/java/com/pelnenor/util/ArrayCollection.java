/*
 * Adapts a native collection whose items are native arrays to a Java collection of Object. Each
 * write converts the Java item to a temporary NArray, passes its handle with the owner's handle to
 * a native method, and disposes the wrapper afterwards. Each read wraps native handles or arrays,
 * converts them back to Java arrays and disposes the wrappers. Subclasses supply the native entry
 * points, and the read paths match ArrayReadOnlyCollection, including the shared TheItemsToArray
 * converter.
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

/** Helper class for collections of arrays */
public abstract class ArrayCollection extends NAbstractObjectCollection<Object> {

	protected ArrayCollection(NObject owner) {
		super(Object.class, owner);
	}

	@Override
	protected final void addInternal(int index, Object item) {
		// The temporary NArray exists only for this call, and the finally block disposes it
		// whether or not the native add succeeds.
		NArray array = NArray.fromArray(item);
		try {
			NResult.check(addNative(NObject.toHandle(owner), index, NObject.toHandle(array)));
		} finally {
			if (array != null) {
				array.dispose();
			}
		}
	}

	@Override
	protected final int addWithOutIndexInternal(Object item) {
		NArray array = NArray.fromArray(item);
		try {
			IntByReference index = new IntByReference();
			NResult.check(addWithOutIndexNative(NObject.toHandle(owner), NObject.toHandle(array), index));
			// The native call reports where the item landed, and that position is returned to the
			// caller.
			return index.getValue();
		} finally {
			if (array != null) {
				array.dispose();
			}
		}
	}

	@Override
	protected final int getAllInternal(Object[] items) {
		// With out-support the native side allocates the array and reports its size; otherwise a
		// buffer sized to items is filled.
		if (supportsGetAllOut()) {
			PointerByReference pArray = new PointerByReference();
			IntByReference ppArraySize = new IntByReference();
			NResult.check(getAllOutNative(NObject.toHandle(this.owner), pArray, ppArraySize));
			Pointer ppArray = pArray.getValue();
			int pArraySize = ppArraySize.getValue();
			try {
				// The returned pointer and size are handed to an ArrayArray constructed with both
				// flags set.
				ArrayArray array = new ArrayArray(ppArray, pArraySize, true, true);
				ppArray = null;
				// Once the ArrayArray holds the pointer, the locals are cleared, so the outer
				// unrefArray gets null and 0 and releases the native array only if the ArrayArray
				// constructor threw.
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
			// Caller-sized path: a native buffer with one slot per element of items.
			ArrayArray array = new ArrayArray(items.length);
			try {
				// The value returned by NResult.check is used as the number of elements filled;
				// for example, with items of length 4 and a reported 3, three arrays are copied
				// and 3 is returned.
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
			// Wraps the returned handle as an NArray, then clears value so the outer finally
			// releases the raw handle only when wrapping fails.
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
		// Reuses the read-only collection's converter, which copies a native pointer block into
		// Java arrays without taking ownership of it.
		return new ArrayReadOnlyCollection.TheItemsToArray();
	}

	@Override
	protected final int removeWithOutIndexInternal(Object item) {
		NArray array = NArray.fromArray(item);
		try {
			IntByReference index = new IntByReference();
			NResult.check(removeWithOutIndexNative(NObject.toHandle(owner), NObject.toHandle(array), index));
			// The temporary wrapper only identifies the item; the native call reports the index
			// that was removed.
			return index.getValue();
		} finally {
			if (array != null) {
				array.dispose();
			}
		}
	}

	@Override
	protected final void setInternal(int index, Object item) {
		NArray array = NArray.fromArray(item);
		try {
			NResult.check(setNative(NObject.toHandle(owner), index, NObject.toHandle(array)));
		} finally {
			if (array != null) {
				array.dispose();
			}
		}
	}

	@Override
	protected boolean supportsEquality() {
		return false;
	}

}
