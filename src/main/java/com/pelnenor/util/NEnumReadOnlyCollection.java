/*
 * Read-only form of the enum collection bridge. It reads int codes from a native collection
 * through abstract hooks and turns them into enum constants. It works either one at a time by
 * index or in bulk through a native-allocated or caller-sized buffer. Its nested converter is
 * shared with the writable enum collection.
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

public abstract class NEnumReadOnlyCollection<E extends Enum<E> & NEnum> extends NSimpleReadOnlyCollection<E> {

	/**
	 * Holds the cached enum lookup method; the flag keeps a null result from triggering repeated
	 * lookups.
	 */
	private Method getMethod;
	private boolean getMethodObtained;

	protected NEnumReadOnlyCollection(Class<E> cls, NObject owner) {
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
	protected final int getAllInternal(E[] items) {
		// Either copies a whole natively allocated buffer into items, or lets the native side fill
		// up to items.length entries and uses its checked status as the count.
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
				// The buffer is handed over with true; dummy is then cleared so NCore.free below
				// only sees it if this constructor throws.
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
			// Invoked with a null receiver because the lookup method is static.
			return cls.cast(getGetMethod().invoke(null, pValue.getValue()));
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected final NSimpleReadOnlyCollection.ItemsToArray getItemsToList() {
		return new TheItemsToArray<E>(cls);
	}

	protected abstract int getNative(HNObject owner, int index, IntByReference pValue);

	@Override
	protected boolean supportsGetAll() {
		return true;
	}

	/**
	 * Converts a raw pointer and count into an Object array of E; it builds the array with false,
	 * where the bulk reads above pass true for buffers they take over.
	 */
	static final class TheItemsToArray<E extends Enum<E> & NEnum> implements NSimpleReadOnlyCollection.ItemsToArray {

		final Class<E> cls;
		
		public TheItemsToArray(Class<E> cls) {
			this.cls = cls;
		}

		@Override
		public Object[] convert(Pointer items, int count) {
			NEnumArray<E> array = new NEnumArray<E>(cls, items, count, false);
			try {
				return array.getObjectArray();
			} finally {
				array.dispose();
			}
		}
		
	}
}
