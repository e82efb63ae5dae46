/*
 * Bridges Java enum constants to a flat native collection of int codes addressed by a single
 * index. Subclasses bind the abstract native hooks. This class converts constants to codes with
 * NEnum.getValue on write and maps codes back through the enum's cached static lookup method on
 * read. It also manages the native buffers used by bulk reads, and leaves pointer-to-array
 * conversion to the nested converter of NEnumReadOnlyCollection.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NEnumArray;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class NEnumCollection<E extends Enum<E> & NEnum>extends NSimpleCollection<E> {

	/**
	 * Holds the cached enum lookup method; the flag records that the lookup already ran, even when
	 * it returned null, so NTypeMap is queried at most once.
	 */
	private Method getMethod;
	private boolean getMethodObtained;

	protected NEnumCollection(Class<E> cls, NObject owner) {
		super(cls, owner);
	}

	private final Method getGetMethod() {
		if (!getMethodObtained) {
			getMethod = NTypeMap.getEnumGetMethod(cls);
			getMethodObtained = true;
		}
		return getMethod;
	}

	@Override
	protected final void addInternal(int index, E item) {
		if (item == null) throw new NullPointerException("value");
		HNObject owner = NObject.toHandle(this.owner);
		NResult.check(addNative(owner, index, ((NEnum)item).getValue()));
	}

	protected abstract int addNative(HNObject owner, int index, int value);
	
	/**
	 * Unlike addInternal, this path uses the two-argument addNative overload, which takes no
	 * index.
	 */
	@Override
	protected final void addPlainInternal(E item) {
		if (item == null) throw new NullPointerException("value");
		HNObject owner = NObject.toHandle(this.owner);
		NResult.check(addNative(owner, ((NEnum)item).getValue()));
	}
	
	protected abstract int addNative(HNObject owner, int value);
	
	@Override
	protected final int addWithOutIndexInternal(E item) {
		if (item == null) throw new NullPointerException("value");
		HNObject owner = NObject.toHandle(this.owner);
		IntByReference pRealIndex = new IntByReference();
		NResult.check(addWithOutIndexNative(owner, ((NEnum)item).getValue(), pRealIndex));
		return pRealIndex.getValue();
	}
	
	protected abstract int addWithOutIndexNative(HNObject owner, int value, IntByReference pRealIndex);

	@Override
	protected final int getAllInternal(E[] items) {
		// With native allocation, every returned item is copied into items and that length
		// returned; otherwise a buffer of items.length entries is filled natively, and the checked
		// status of getAllNative is the count copied.
		if (supportsGetAllOut()) {
			HNObject owner = NObject.toHandle(this.owner);
			PointerByReference pDummy = new PointerByReference();
			IntByReference pCount = new IntByReference();
			Pointer dummy;
			int count;

			NResult.check(getAllOutNative(owner, pDummy, pCount));

			dummy = pDummy.getValue();
			count = pCount.getValue();
			try {
				// Clearing dummy after the array takes the buffer keeps the outer finally from
				// freeing it, unless the constructor threw first.
				NEnumArray<E> array = new NEnumArray<E>(cls, dummy, count, true);
				dummy = null;
				try {
					array.getObjectArray(items, array.length());
					return array.length();
				} finally {
					array.dispose();
				}
			} finally {
				NCore.free(dummy);
			}
		} else {
			final int length = items.length;
			HNObject owner = NObject.toHandle(this.owner);
			int count;
			// With items.length 5 and a native count of 3, getObjectArray copies 3 converted
			// entries into items and 3 is returned.
			NEnumArray<E> array = new NEnumArray<E>(cls, length, getGetMethod());
			try {
				count = NResult.check(getAllNative(owner, array, length));
				array.getObjectArray(items, count);
				return count;
			} finally {
				array.dispose();
			}
		}
	}

	protected abstract int getAllNative(HNObject owner, NEnumArray<E> array, int length);

	@SuppressWarnings("unchecked")
	@Override
	protected final E[] getAllOutInternal() {
		HNObject owner = NObject.toHandle(this.owner);
		PointerByReference pDummy = new PointerByReference();
		IntByReference pCount = new IntByReference();
		Pointer dummy;
		int count;

		NResult.check(getAllOutNative(owner, pDummy, pCount));

		dummy = pDummy.getValue();
		count = pCount.getValue();
		try {
			NEnumArray<E> array = new NEnumArray<E>(cls, dummy, count, true);
			dummy = null;
			try {
				return (E[]) array.getObjectArray();
			} finally {
				array.dispose();
			}
		} finally {
			NCore.free(dummy);
		}
	}
	
	protected abstract int getAllOutNative(HNObject owner, PointerByReference pDummy, IntByReference pCount);

	@Override
	protected final E getInternal(int index) {
		HNObject owner = NObject.toHandle(this.owner);
		IntByReference pValue = new IntByReference();
		NResult.check(getNative(owner, index, pValue));

		try {
			// The static lookup is called reflectively with a null receiver; checked reflection
			// exceptions are wrapped in RuntimeException.
			return cls.cast(getGetMethod().invoke(null, pValue.getValue()));
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reuses NEnumReadOnlyCollection's converter, which turns a pointer and a count into an array
	 * of E constants.
	 */
	@Override
	protected final NSimpleReadOnlyCollection.ItemsToArray getItemsToList() {
		return new NEnumReadOnlyCollection.TheItemsToArray<E>(cls);
	}

	protected abstract int getNative(HNObject owner, int index, IntByReference pValue);
	
	@Override
	protected final int removeWithOutIndexInternal(E item) {
		HNObject owner = NObject.toHandle(this.owner);
		IntByReference pRealIndex = new IntByReference();
		NResult.check(removeWithOutIndexNative(owner, ((NEnum)item).getValue(), pRealIndex));
		return pRealIndex.getValue();
	}
	
	protected abstract int removeWithOutIndexNative(HNObject owner, int value, IntByReference pRealIndex);

	@Override
	protected final void setInternal(int index, E item) {
		if (item == null) throw new NullPointerException("value");
		HNObject owner = NObject.toHandle(this.owner);
		NResult.check(setNative(owner, index, ((NEnum)item).getValue()));
	}

	protected abstract int setNative(HNObject owner, int index, int value);

	@Override
	protected boolean supportsGetAll() {
		return true;
	}
}
